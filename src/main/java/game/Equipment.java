/*
 * Represents an item: equipment uses ids 0-31, four variants for each of categories 0-7, and three
 * other items use ids from itemTypeBase up. rollRandom picks level, category, variant and quality.
 * rollAttributes then fills up to four bonus slots and sets the price. readFrom and writeTo keep
 * the item in a five-byte record, and on load the attribute bonuses are rebuilt from quality and
 * level. setItemId picks the sprite sheet and frame, setQuality derives the set group, think lets
 * an item claim the player's nearbyItem, and drawLabel and drawInfo draw its name and stat panel.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Equipment extends Sprite2 {

    /**
     * Percent weights of the eleven categories rollRandom picks from, summing to 100. Categories
     * 0-7 are equipment, and categories 8-10 (78 of the 100) map to the ids from itemTypeBase up.
     */
    public static final byte[] tierWeights = {3, 2, 3, 3, 3, 3, 3, 2, 38, 20, 20};

    /**
     * Percent weights of qualities 0-3, summing to 100. With a multiplier of 100 and a roll from 0
     * to 9999, the cut points are 8100, 9600 and 9900. Only qualities 1-3 are scaled, and quality 0
     * keeps what is left of the 10000.
     */
    public static final byte[] rarityWeights = {81, 15, 3, 1};

    /**
     * Size of the attribute id range rollAttributes draws from for qualities 1, 2 and 3, indexed
     * by quality - 1.
     */
    public static final byte[] slotCounts = {20, 29, 29};

    /**
     * Base stat for each equipment category 0-7, used by getEffectValue. Its length also fixes
     * itemTypeBase.
     */
    public static final byte[] baseValues = {5, 5, 10, 10, 4, 3, 2, 5};

    /**
     * Item ids in each set group. setQuality gives a quality-2 item the index of the first row
     * that lists its id, and drawInfo shows that group's bonus row.
     */
    public static final byte[][] attrGroups = {new byte[]{2, 9, 13, 22}, new byte[]{5, 14, 17, 26}, new byte[]{3, 7, 11, 15, 19, 23, 27}};

    /**
     * Text source passed to world.drawField with groupIndex to draw the group's name in drawInfo.
     */
    public static String groupName;

    /**
     * First non-equipment id: 8 categories times 4 variants gives 32. Ids from here, minus this
     * base, index currencyNames.
     */
    public static int itemTypeBase = baseValues.length * 4;

    /**
     * Names drawn by drawLabel for ids itemTypeBase, itemTypeBase + 1 and itemTypeBase + 2.
     */
    public static String[] currencyNames = {"\u91d1\u5e01", "\u8840\u836f", "\u6cd5\u836f"};

    /**
     * Name colour for each quality 0-3 in drawInfo, as RGB ints.
     */
    public static final int[] qualityColors = {16777215, 255, 65280, 12632064};

    /**
     * category * 4 + variant for equipment, or itemTypeBase + index for the other items. The
     * sprite frame follows a change only when it goes through setItemId.
     */
    public int itemId;

    public int level;

    /**
     * Four slots of {attribute id, bonus}. An id of -1 marks an empty slot, and 31 is the empty
     * code in the saved record, so stored ids stay below 31.
     */
    public byte[][] attributes = new byte[4][2];

    /**
     * Total of the bonuses in attributes, rebuilt by readFrom and rollAttributes and added to the
     * price.
     */
    public int extraSum;

    /**
     * -1, or the attrGroups row this item belongs to. Only setQuality writes it.
     */
    public int groupIndex;

    public int price;

    /**
     * Quality 0-3. It indexes qualityColors and is added to each attribute bonus.
     */
    public int qualityLevel;

    public Equipment(int type, Animation animation) {
        super(type, animation);
    }

    /**
     * Copies the stored fields, then sends itemId and quality through the setters so the sprite
     * frame and groupIndex are rebuilt. setItemId must run first because setQuality looks up the
     * new itemId in attrGroups.
     */
    public final void copyFrom(Equipment equipment) {
        this.level = equipment.level;
        for (int i = 0; i < this.attributes.length; i++) {
            this.attributes[i][0] = equipment.attributes[i][0];
            this.attributes[i][1] = equipment.attributes[i][1];
        }
        this.price = equipment.price;
        this.extraSum = equipment.extraSum;
        setItemId(equipment.itemId);
        setQuality(equipment.qualityLevel);
        this.visible = equipment.visible;
    }

    /**
     * Decodes a five-byte record written by writeTo. Byte 0 holds the id with bit 32 as the hidden
     * flag, byte 1 holds the level, and bytes 2-4 hold the quality and attribute ids. A hidden
     * record stops after byte 0 and leaves the other fields as they were.
     */
    public final void readFrom(byte[] data, int offset) {
        this.itemId = GameMIDlet.bytesToInt(data, offset, 1);
        if ((this.itemId & 32) != 0) {
            this.visible = false;
            return;
        }
        this.visible = true;
        // Only the low five bits form the id.
        setItemId(this.itemId & 31);
        // Level and quality are set before the loop because attributeValue reads both to rebuild
        // each bonus.
        this.level = GameMIDlet.bytesToInt(data, offset + 1, 1);
        // quality in bits 20-21, four 5-bit attribute ids below it
        int packed = GameMIDlet.bytesToInt(data, offset + 2, 3);
        setQuality((packed >> 20) & 3);
        this.extraSum = 0;
        for (int slot = 0; slot < this.attributes.length; slot++) {
            // Slot 0 sits in the lowest five bits, and each pass shifts the next slot down.
            // Example: packed 0x2FFC05 gives quality 2, slot ids 5 and 0, and two empty slots.
            this.attributes[slot][0] = (byte) (packed & 31);
            if (this.attributes[slot][0] < 31) {
                this.attributes[slot][1] = (byte) attributeValue(this.attributes[slot][0]);
                this.extraSum += this.attributes[slot][1];
            } else {
                this.attributes[slot][0] = -1;
            }
            packed >>= 5;
        }
    }

    /**
     * Inverse of readFrom. A hidden item writes only the flag byte 32 and leaves bytes 1-4
     * untouched. Id and level are cut to one byte each. Bonuses are not written because readFrom
     * rebuilds them, and price is not written at all.
     */
    public final void writeTo(byte[] data, int offset) {
        if (!this.visible) {
            data[offset] = 32;
            return;
        }
        data[offset] = (byte) this.itemId;
        data[offset + 1] = (byte) this.level;
        int i2 = this.qualityLevel;
        // Walks the slots from last to first, so after the final shift slot 0 lands in the lowest
        // five bits and quality ends at bits 20-21. An empty slot is written as 31. Example:
        // quality 2 with slots 5, 0 and two empty ones builds 95, 3071, 98272 and then 0x2FFC05.
        for (int length = this.attributes.length - 1; length >= 0; length--) {
            int i3 = i2 << 5;
            i2 = this.attributes[length][0] < 0 ? i3 | 31 : i3 | this.attributes[length][0];
        }
        // Writes the 24 bits least significant byte first.
        for (int i4 = 0; i4 < 3; i4++) {
            data[offset + 2 + i4] = (byte) (i2 & 255);
            i2 >>= 8;
        }
    }

    /**
     * The sprite type comes from the category, as spriteTypes index category + 3, and the variant
     * (id % 4) picks the frame unless the sheet has only one frame. Example: id 9 uses
     * spriteTypes[5], frame 1.
     */
    public final void setItemId(int id) {
        this.itemId = id;
        this.sheet = TileMap.spriteTypes[this.itemId / 4 + 3];
        if (this.sheet.getFrameCount() == 1) {
            setFrame(0);
        } else {
            setFrame(this.itemId % 4);
        }
        // A sheet with a single image is set to palette 0. Otherwise the current palette is left
        // as it is.
        if (this.sheet.spr.imageCount == 1) {
            setPalette(0);
        }
    }

    /**
     * Stores the quality and recomputes groupIndex. Only quality 2 can join a group, and the first
     * matching row wins. Example: id 14 gives group 1 at quality 2 and -1 at quality 3.
     */
    public final void setQuality(int quality) {
        this.qualityLevel = quality;
        this.groupIndex = -1;
        if (this.qualityLevel == 2) {
            for (int i2 = 0; i2 < attrGroups.length; i2++) {
                for (int i3 = 0; i3 < attrGroups[i2].length; i3++) {
                    if (this.itemId == attrGroups[i2][i3]) {
                        this.groupIndex = i2;
                        return;
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics, int cameraX, int cameraY) {
        super.paint(graphics, cameraX, cameraY);
    }

    /**
     * Draws a name 10 pixels above the item, but only for the item the player holds as nearbyItem.
     * Positions carry 10 fractional bits, hence the >> 10 before the camera offset.
     */
    public final void drawLabel(Graphics graphics, int cameraX, int cameraY) {
        if (world.player.nearbyItem == this) {
            graphics.setClip(0, 0, MainCanvas.w, MainCanvas.h);
            // Equipment names come from world.itemNames by id. The other ids use currencyNames in
            // a fixed colour.
            if (this.itemId < itemTypeBase) {
                world.drawField((this.x >> 10) - cameraX, ((this.y >> 10) - cameraY) - 10, world.itemNames, this.itemId, 3, 16776960);
                return;
            }
            graphics.setColor(16502221);
            graphics.drawString(currencyNames[this.itemId - itemTypeBase], (this.x >> 10) - cameraX, ((this.y >> 10) - cameraY) - 10, 20);
        }
    }

    /**
     * While no item is claimed, the first overlapping item to think claims the player's
     * nearbyItem, and the claimant releases it once it stops overlapping. While any item is
     * claimed, other items neither claim nor hide.
     */
    public final void think() {
        if (world.player.nearbyItem == null) {
            if (overlaps(world.player)) {
                world.player.nearbyItem = this;
                return;
            } else if (!overlapsBox((world.player.tileX + world.player.boxLeft) - 90, (world.player.tileY + world.player.boxTop) - 110, world.player.tileX + world.player.boxRight + 90, (world.player.tileY + world.player.boxBottom) + 110)) {
                hide();
                return;
            } else {
                return;
            }
        } else if (!overlaps(world.player) && world.player.nearbyItem == this) {
            world.player.nearbyItem = null;
        }
    }

    /**
     * dropX and dropY are passed to place, forcedCategory is a forced category + 1 and
     * forcedQuality a forced quality + 1. With levelCap >= 0 and no bonusDrop, 80% of calls return
     * and change nothing. A negative levelCap forces a roll with level cap -levelCap. The level
     * falls in 1..|levelCap|.
     */
    public final void rollRandom(int levelCap, boolean bonusDrop, int dropX, int dropY, int forcedCategory, int forcedQuality) {
        int dropRoll = GameMIDlet.randomInt(100);
        if (levelCap >= 0 && !bonusDrop && dropRoll >= 20) {
            return;
        }
        if (levelCap < 0) {
            levelCap = -levelCap;
        }
        this.level = GameMIDlet.randomInt(levelCap) + 1;
        int category;
        if (forcedCategory <= 0) {
            // weighted pick of the item category
            int categoryRoll = GameMIDlet.randomInt(100);
            // Running sum of tierWeights: the first category whose sum exceeds the roll wins.
            // Example: roll 4 is not below 3, then is below 5, so category 1.
            int weightSum = tierWeights[0];
            category = 0;
            while (category < tierWeights.length - 1 && categoryRoll >= weightSum) {
                category++;
                weightSum += tierWeights[category];
            }
        } else {
            category = forcedCategory - 1;
        }
        if (dropX >= 0) {
            // place receives the category, not the final id.
            place(category, dropX, dropY, 0);
        }
        int variantRoll = GameMIDlet.randomInt(100);
        // Categories 1 and 7 take a uniform variant from the roll (0-24 gives 0, 75-99 gives 3).
        // They skip the level clamp and the quality roll, so qualityLevel keeps its previous
        // value.
        if (category == 7 || category == 1) {
            this.itemId = (category * 4) + (variantRoll / 25);
        } else if (category < 7) {
            int variant = 0;
            int threshold = 40;
            // The threshold grows 40, 70, 130: rolls 0-39 give variant 0, 40-69 give 1 and 70-99
            // give 2. For rolls below 100 the loop never yields 3.
            while (variant < 3 && variantRoll >= threshold) {
                threshold += threshold - 10;
                variant++;
            }
            // Variants above levelCap / 5 are clamped down unless a very small roll passes. Example:
            // levelCap = 4 clamps to 0, and a variant of 2 survives only if randomInt(200) <= 2.
            if (variant > levelCap / 5 && GameMIDlet.randomInt((variant - (levelCap / 5)) * 100) > 5 / (variant - (levelCap / 5))) {
                variant = levelCap / 5;
            }
            this.itemId = (category * 4) + variant;
            if (forcedQuality <= 0) {
                int qualityRoll = GameMIDlet.randomInt(10000);
                // Luck starts at 100 plus player stat 5, and a bonus drop scales it by (100 +
                // levelCap) percent. Each rarity band is its weight times luck, so more luck moves
                // the cut points down. Example: luck 120 gives cuts 7720, 9520 and 9880.
                int luck = 100 + world.player.stats[5];
                if (bonusDrop) {
                    luck = (luck * (100 + levelCap)) / 100;
                }
                int cutPoint = 10000 - (100 - rarityWeights[0]) * luck;
                int quality = 0;
                while (quality < rarityWeights.length - 1 && qualityRoll >= cutPoint) {
                    quality++;
                    cutPoint += rarityWeights[quality] * luck;
                }
                // A quality above levelCap / 3 drops to that cap unless randomInt((quality - cap)
                // * 100) is 10 or less. Example: levelCap 5 caps at 1, and quality 3 survives only
                // if randomInt(200) <= 10.
                if (quality > levelCap / 3 && GameMIDlet.randomInt((quality - (levelCap / 3)) * 100) > 10) {
                    quality = levelCap / 3;
                }
                // itemId and qualityLevel are assigned directly here, not through setItemId and
                // setQuality.
                this.qualityLevel = quality;
            } else {
                this.qualityLevel = forcedQuality - 1;
            }
        } else {
            // Categories 8-10 become ids itemTypeBase to itemTypeBase + 2, with no variant and no
            // quality roll.
            this.itemId = itemTypeBase + (category - baseValues.length);
        }
        this.visible = true;
    }

    /**
     * Clears all four slots. For quality q it then fills q or q + 1 slots, which is at most 4 at
     * quality 3. The id range is split into equal bands, one per slot, and the last slot takes the
     * remainder, so the ids come out distinct and ascending. Example: quality 2 with 3 slots has
     * range 29 and band 9, giving 0-8, 9-17 and 18-28.
     */
    public final void rollAttributes() {
        for (int i = 0; i < 4; i++) {
            this.attributes[i][0] = -1;
        }
        this.extraSum = 0;
        if (this.qualityLevel > 0) {
            int attrCount = GameMIDlet.randomInt(2) + this.qualityLevel;
            int bandWidth = slotCounts[this.qualityLevel - 1] / attrCount;
            for (int slot = 0; slot < attrCount; slot++) {
                if (slot == attrCount - 1) {
                    this.attributes[slot][0] = (byte) ((bandWidth * slot) + GameMIDlet.randomInt(slotCounts[this.qualityLevel - 1] - (bandWidth * slot)));
                } else {
                    this.attributes[slot][0] = (byte) ((bandWidth * slot) + GameMIDlet.randomInt(bandWidth));
                }
                this.attributes[slot][1] = (byte) attributeValue(this.attributes[slot][0]);
                this.extraSum += this.attributes[slot][1];
            }
        }
        // Price is 20 per (level + 1), plus 20 per (quality + 1), plus a quarter of the bonus
        // total. Example: level 10, quality 2 and extraSum 13 give 220 + 60 + 3 = 283.
        this.price = ((this.level + 1) * 20) + ((this.qualityLevel + 1) * 20) + (this.extraSum / 4);
    }

    /**
     * Uses the same formula as rollAttributes, so the stored price catches up with any change to
     * level, quality or extraSum.
     */
    public final int getPrice() {
        this.price = ((this.level + 1) * 20) + ((this.qualityLevel + 1) * 20) + (this.extraSum / 4);
        return this.price;
    }

    /**
     * The bonus is quality + 1 plus a level share set by the id band: id 3 uses level / 50, other
     * ids below 22 use level / 4, 22-23 use level / 20, 24-25 use level / 6, and 26 up use level /
     * 40. Example: quality 1, level 40 and id 5 give 2 + 10 = 12.
     */
    public final int attributeValue(int attributeId) {
        if (attributeId == 3) {
            return this.qualityLevel + 1 + (this.level / 50);
        }
        if (attributeId < 22) {
            return this.qualityLevel + 1 + (this.level / 4);
        }
        if (attributeId < 24) {
            return this.qualityLevel + 1 + (this.level / 20);
        }
        if (attributeId < 26) {
            return this.qualityLevel + 1 + (this.level / 6);
        }
        return this.qualityLevel + 1 + (this.level / 40);
    }

    /**
     * With secondary true, category 2 gives the low end of the "low~high" range and category 6
     * gives the amount shown under its extra row. Other categories return 0. Example: id 9 at
     * level 10 gives 25 with secondary and 30 without.
     */
    public final int getEffectValue(boolean secondary) {
        int value = 0;
        // Id 32 has no effect value.
        if (this.itemId == 32) {
            return 0;
        }
        if (secondary) {
            switch (this.itemId / 4) {
                case 2:
                    value = (baseValues[this.itemId / 4] * ((this.itemId % 4) + 1)) + (this.level / 2);
                    break;
                case 6:
                    value = 10 * (2 + (this.itemId % 4));
                    break;
            }
        } else if (this.itemId / 4 == 1 || this.itemId / 4 == 7) {
            value = baseValues[this.itemId / 4] + this.level;
        } else {
            value = (baseValues[this.itemId / 4] * ((this.itemId % 4) + 1)) + this.level;
        }
        return value;
    }

    /**
     * Adds the bonus of every slot holding attributeId. Empty slots hold -1 and so match no id
     * from 0 up.
     */
    public final int sumAttribute(int attributeId) {
        int sum = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (this.attributes[slot][0] == attributeId) {
                sum += this.attributes[slot][1];
            }
        }
        return sum;
    }

    /**
     * Draws the panel from y 36 down in this order: group name, item name in its quality colour,
     * main stat row, an extra row for category 6, one row per filled slot, and the group bonus
     * row. Each drawn row moves y by line_h + 2, and empty slots add no row. Group rows change
     * colour when the player's setBonus equals groupIndex.
     */
    public final void drawInfo() {
        if (this.visible) {
            int lineHeight = MainCanvas.line_h + 2;
            MainCanvas.g.setClip(0, 0, MainCanvas.w, MainCanvas.h);
            if (this.groupIndex >= 0) {
                if (world.player.setBonus == this.groupIndex) {
                    world.drawField(20, 36, groupName, this.groupIndex, 4, 65280);
                } else {
                    world.drawField(20, 36, groupName, this.groupIndex, 4, 19456);
                }
            }
            int i = 36 + lineHeight;
            world.drawField(20, i, world.itemNames, this.itemId, 3, qualityColors[this.qualityLevel]);
            int lineHeight2 = i + lineHeight;
            // Category 2 shows low~high, with getEffectValue(true) as the low end and
            // getEffectValue(false) as the high end.
            if (this.itemId / 4 == 2) {
                world.drawLines(world.statLabels, 3, lineHeight2, lineHeight, 0, 1, 11468800);
                MainCanvas.g.drawString(new StringBuffer().append(getEffectValue(true)).append("~").append(getEffectValue(false)).toString(), 74, 2 + lineHeight2, 20);
            } else if (this.itemId / 4 == 1) {
                // Categories 1 and 7 have one label per variant, starting at statLabels rows 6 and
                // 10. Every other category uses row 6.
                world.drawLines(world.statLabels, 3, lineHeight2, lineHeight, 6 + (this.itemId % 4), 1, 12583104);
                MainCanvas.g.drawString(new StringBuffer().append("+").append(String.valueOf(getEffectValue(false))).toString(), 74, 2 + lineHeight2, 20);
            } else if (this.itemId / 4 == 7) {
                world.drawLines(world.statLabels, 3, lineHeight2, lineHeight, 10 + (this.itemId % 4), 1, 12583104);
                MainCanvas.g.drawString(new StringBuffer().append("+").append(String.valueOf(getEffectValue(false))).toString(), 74, 2 + lineHeight2, 20);
            } else {
                world.drawLines(world.statLabels, 3, lineHeight2, lineHeight, 6, 1, 12583104);
                MainCanvas.g.drawString(new StringBuffer().append("+").append(String.valueOf(getEffectValue(false))).toString(), 74, 2 + lineHeight2, 20);
            }
            // Category 6 adds a row for getEffectValue(true), for example 30 for variant 1.
            if (this.itemId / 4 == 6) {
                MainCanvas.g.setColor(8388736);
                int i2 = lineHeight2 + lineHeight;
                MainCanvas.g.drawString("\u643a\u5e26\u836f\u91cf", 3, i2, 20);
                MainCanvas.g.drawString(String.valueOf(getEffectValue(true)), 71, i2 + 2, 20);
                lineHeight2 = i2;
            }
            for (int i3 = 0; i3 < 4; i3++) {
                if (this.attributes[i3][0] >= 0) {
                    int i4 = lineHeight2 + lineHeight;
                    int i5 = this.attributes[i3][0];
                    // Attribute rows use the attribute id as the statLabels row and alternate
                    // colour by slot parity.
                    world.drawLines(world.statLabels, 3, i4, 0, i5, 1, i3 % 2 == 0 ? 49344 : 32896);
                    MainCanvas.g.drawString(new StringBuffer().append("+").append(String.valueOf(this.attributes[i3][1])).toString(), 74, 2 + i4, 20);
                    lineHeight2 = i4;
                }
            }
            if (this.groupIndex >= 0) {
                int i6 = lineHeight2 + lineHeight;
                int i7 = 0;
                int i8 = 0;
                // Each group has a fixed bonus: group 0 uses label row 24 with +30, group 1 row 25
                // with +30, and group 2 row 3 with +5.
                switch (this.groupIndex) {
                    case 0:
                        i7 = 24;
                        i8 = 30;
                        break;
                    case 1:
                        i7 = 25;
                        i8 = 30;
                        break;
                    case 2:
                        i7 = 3;
                        i8 = 5;
                        break;
                }
                world.drawLines(world.statLabels, 3, i6, 0, i7, 1, world.player.setBonus == this.groupIndex ? 65280 : 19456);
                MainCanvas.g.drawString(new StringBuffer().append("+").append(String.valueOf(i8)).toString(), 74, 2 + i6, 20);
            }
        }
    }
}
