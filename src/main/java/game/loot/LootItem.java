/*
 * Models one dropped or carried item: a kind code (equipment type times four plus quality, or a
 * special kind from specialOffset up), a tier, a level and up to four affix slots that each hold
 * an id and a value. generate rolls the kind and tier for a drop from the static weight tables,
 * rollAffixes then fills the affixes and price, and readFrom/writeTo pack the same state into five
 * bytes. setKind and setTier must be used whenever kind or tier changes from outside, since they
 * refresh the animation frame and the set membership that drawInfo relies on. onHover and
 * drawTooltip link the item to the player's nearbyItem.
 */
package game.loot;

import javax.microedition.lcdui.Graphics;

public final class LootItem extends GameObject {
    /**
     * Drop weights per item type; they add up to 100 so a roll from random(100) picks a type by
     * running sum.
     */
    public static final byte[] weightsBase;
    /**
     * Tier weights in percent for tiers 0 to 3, scaled by the player's luck in generate.
     */
    public static final byte[] rarityWeights;
    /**
     * Per tier 1 to 3, the exclusive upper bound of the affix ids rollAffixes can draw.
     */
    public static final byte[] enhanceCaps;
    /**
     * Base stat per equipment type; its length (8) also sets specialOffset, so types at or above
     * it become special kinds.
     */
    public static final byte[] baseValues;
    /**
     * Kinds that belong to each set; a tier 2 item whose kind is listed here takes that row as its
     * setIndex.
     */
    public static final byte[][] typeSlots;
    public static String label;
    public static int specialOffset;
    public static String[] specialNames;
    public static final int[] tierColors;
    public int kind;
    public int tier;
    public int level;
    public int setIndex;
    /**
     * Four slots of id and value; an id of -1 marks an empty slot.
     */
    public byte[][] affixes;
    public int affixSum;
    public int price;

    public LootItem(int id, Scene scene) {
        super(id, scene);
        this.affixes = new byte[4][2];
    }

    /**
     * Kind and tier go through their setters after the plain fields, and setTier runs after
     * setKind because it matches this.kind against typeSlots to find setIndex. Affix bytes are
     * copied one by one, so the two items never share slot arrays.
     */
    public final void copyFrom(LootItem other) {
        this.level = other.level;

        for (int i = 0; i < this.affixes.length; i++) {
            this.affixes[i][0] = other.affixes[i][0];
            this.affixes[i][1] = other.affixes[i][1];
        }

        this.price = other.price;
        this.affixSum = other.affixSum;
        this.setKind(other.kind);
        this.setTier(other.tier);
        this.active = other.active;
    }

    // Layout: kind byte (bit 5 set = empty), level byte, then tier and four 5-bit affix ids in 3 bytes.
    public final void readFrom(byte[] data, int offset) {
        this.kind = GameMIDlet.readInt(data, offset, 1);
        // Bit 5 clear means a stored item; the low five bits hold the kind.
        if ((this.kind & 32) == 0) {
            this.active = true;
            this.setKind(this.kind & 31);
            this.level = GameMIDlet.readInt(data, offset + 1, 1);
            int packed = GameMIDlet.readInt(data, offset + 2, 3);
            // Tier sits above the four 5-bit affix fields, at bits 20 and 21 of the 24-bit value.
            this.setTier(packed >> 20 & 3);
            this.affixSum = 0;

            for (int slot = 0; slot < this.affixes.length; slot++) {
                this.affixes[slot][0] = (byte) (packed & 31);
                // An id of 31 is the empty marker on disk and becomes -1 in memory; values are not
                // stored, so they are rebuilt from id, level and tier.
                if (this.affixes[slot][0] < 31) {
                    this.affixes[slot][1] = (byte) this.affixValue(this.affixes[slot][0]);
                    this.affixSum += this.affixes[slot][1];
                } else {
                    this.affixes[slot][0] = -1;
                }

                packed >>= 5;
            }
        } else {
            this.active = false;
        }
    }

    /**
     * Mirrors readFrom: slots are shifted in from slot 3 down to 0 so slot 0 ends in the lowest
     * five bits and tier lands at bit 20, then the three bytes go out low byte first. An inactive
     * item writes only the marker byte 32.
     */
    public final void writeTo(byte[] data, int offset) {
        if (this.active) {
            data[offset] = (byte) this.kind;
            data[offset + 1] = (byte) this.level;
            int packed = this.tier;

            for (int slot = this.affixes.length - 1; slot >= 0; --slot) {
                packed <<= 5;
                if (this.affixes[slot][0] < 0) {
                    packed |= 31;
                } else {
                    packed |= this.affixes[slot][0];
                }
            }

            for (int index = 0; index < 3; index++) {
                data[offset + 2 + index] = (byte) (packed & 255);
                packed >>= 8;
            }
        } else {
            data[offset] = 32;
        }
    }

    public final void setKind(int newKind) {
        this.kind = newKind;
        // Every four kinds share an animation template, and the kind's quality (kind % 4) picks
        // the frame unless the template has a single frame.
        this.animation = Animation.templates[3 + this.kind / 4];
        if (this.animation.getFrameCount() == 1) {
            this.setFrame(0);
        } else {
            this.setFrame(this.kind % 4);
        }

        if (this.animation.header.mode == 1) {
            this.setAction(0);
        }
    }

    public final void setTier(int newTier) {
        this.tier = newTier;
        this.setIndex = -1;
        // Only tier 2 items can belong to a set; the first set row that lists the kind wins. For
        // example kind 9 at tier 2 gets setIndex 0.
        if (this.tier == 2) {
            for (int set = 0; set < typeSlots.length; set++) {
                for (int slot = 0; slot < typeSlots[set].length; slot++) {
                    if (this.kind == typeSlots[set][slot]) {
                        this.setIndex = set;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void paint(Graphics g, int offsetX, int offsetY) {
        super.paint(g, offsetX, offsetY);
    }

    public final void drawTooltip(Graphics g, int offsetX, int offsetY) {
        if (GameObject.game.player.nearbyItem == this) {
            // Positions are fixed point with 10 fractional bits, so x >> 10 gives pixels; the
            // label is drawn 10 pixels above the item.
            g.setClip((this.x >> 10) - offsetX, (this.y >> 10) - offsetY - 10, 40, 20);
            g.setClip(0, 0, Screen.width, Screen.height);
            g.setColor(16502221);
            if (this.kind < specialOffset) {
                GameObject.game.drawTableString((this.x >> 10) - offsetX, (this.y >> 10) - offsetY - 10, GameObject.game.itemNames, this.kind, 3, 16776960);
            } else {
                g.drawString(specialNames[this.kind - specialOffset], (this.x >> 10) - offsetX, (this.y >> 10) - offsetY - 10, 20);
            }
        }

    }

    /**
     * Only one item can be nearbyItem at a time: a free slot is claimed by the first overlapping
     * item, and an item that is out of a box 90 wide and 110 tall beyond the player's bounds
     * removes itself. The owner clears the slot once it stops overlapping.
     */
    public final void onHover() {
        if (GameObject.game.player.nearbyItem == null) {
            if (this.overlaps(GameObject.game.player)) {
                GameObject.game.player.nearbyItem = this;
                return;
            }

            if (!this.isInside(GameObject.game.player.centerX + GameObject.game.player.boundsLeft - 90, GameObject.game.player.centerY + GameObject.game.player.boundsTop - 110, GameObject.game.player.centerX + GameObject.game.player.boundsRight + 90, GameObject.game.player.centerY + GameObject.game.player.boundsBottom + 110)) {
                this.remove();
            }
        } else if (!this.overlaps(GameObject.game.player) && GameObject.game.player.nearbyItem == this) {
            GameObject.game.player.nearbyItem = null;
        }

    }

    public final void generate(int levelCap, boolean bonusDrop, int spawnX, int spawnY, int forcedType, int forcedTier) {
        // Drops happen on a 20 percent roll, but a negative levelCap or bonusDrop forces the drop;
        // the cap's magnitude is then used.
        if (GameMIDlet.random(100) < 20 || levelCap < 0 || bonusDrop) {
            if (levelCap < 0) {
                levelCap = -levelCap;
            }

            this.level = GameMIDlet.random(levelCap) + 1;
            int type;
            int roll;
            if (forcedType <= 0) {
                roll = GameMIDlet.random(100);
                int weight = weightsBase[0];

                // Walks the running sum of weightsBase until it passes the roll. A roll of 50
                // passes 3, 5, 8, 11, 14, 17, 20 and 22 and stops at 60, giving type 8, the first
                // special kind.
                for (type = 0;
                     type < weightsBase.length - 1 && roll >= weight;
                     type++,
                             weight += weightsBase[type]) {
                }
            } else {
                // forcedType is one based, so 0 or below means roll.
                type = forcedType - 1;
            }

            if (spawnX >= 0) {
                this.spawn(type, spawnX, spawnY, 0);
            }

            roll = GameMIDlet.random(100);
            // Types 1 and 7 take quality from roll / 25, four even bands; other equipment types
            // use the thresholds below.
            if (type != 7 && type != 1) {
                if (type < 7) {
                    int quality = 0;

                    // Thresholds grow 40, 70, 130; a roll of 75 passes 40 and 70 but not 130,
                    // giving quality 2.
                    for (int threshold = 40; quality < 3 && roll >= threshold; ++quality) {
                        threshold += threshold - 10;
                    }

                    // Quality above levelCap / 5 is pulled back to that cap unless the small
                    // random check passes, so low level drops rarely get high quality.
                    if (quality > levelCap / 5 && GameMIDlet.random((quality - levelCap / 5) * 100) > 5 / (quality - levelCap / 5)) {
                        quality = levelCap / 5;
                    }

                    this.kind = type * 4 + quality;
                    if (forcedTier <= 0) {
                        int tierRoll = GameMIDlet.random(10000);
                        int luck = 100 + GameObject.game.player.bonuses[5];
                        if (bonusDrop) {
                            // A bonus drop scales luck by the level cap; levelCap 50 turns luck
                            // 100 into 150, and the first bound becomes 10000 - 19 * 150 = 7150.
                            luck = luck * (100 + levelCap) / 100;
                        }

                        int tierWeight = 10000 - (100 - rarityWeights[0]) * luck;

                        int newTier;
                        // With luck 100 the running bounds are 8100, 9600 and 9900 out of 10000,
                        // so tiers 0-3 come out about 81, 15, 3 and 1 percent. More luck widens
                        // tiers 1-3 and takes the room from tier 0.
                        for (newTier = 0; newTier < rarityWeights.length - 1 && tierRoll >= tierWeight; tierWeight += rarityWeights[newTier] * luck) {
                            ++newTier;
                        }

                        // As with quality, a tier above levelCap / 3 is cut back to it unless
                        // random((newTier - cap) * 100) comes out at 10 or below.
                        if (newTier > levelCap / 3 && GameMIDlet.random((newTier - levelCap / 3) * 100) > 10) {
                            newTier = levelCap / 3;
                        }

                        this.tier = newTier;
                    } else {
                        this.tier = forcedTier - 1;
                    }
                } else {
                    // Types past the equipment table map onto special kinds: type 8 gives
                    // specialOffset, type 10 gives specialOffset + 2.
                    this.kind = specialOffset + (type - baseValues.length);
                }
            } else {
                this.kind = type * 4 + roll / 25;
            }

            this.active = true;
        }
    }

    public final void drawInfo() {
        if (this.active) {
            // line tracks the y of the next row; the first rows use fixed positions that match its
            // first steps (19, then 35).
            int line = 3;
            Screen.g.setClip(0, 0, Screen.width, Screen.height);
            if (this.setIndex >= 0) {
                if (GameObject.game.player.activeSet == this.setIndex) {
                    GameObject.game.drawTableString(18, 3, label, this.setIndex, 4, 65280);
                } else {
                    GameObject.game.drawTableString(18, 3, label, this.setIndex, 4, 19456);
                }
            }

            line += 16;
            GameObject.game.drawTableString(20, 19, GameObject.game.itemNames, this.kind, 3, tierColors[this.tier]);
            line += 16;
            // The main stat row depends on kind / 4: type 2 shows a range from the secondary to
            // the primary effect, types 1 and 7 pick their stat label by quality, and the rest
            // share label 6.
            if (this.kind / 4 == 2) {
                GameObject.game.drawLabel(GameObject.game.statNames, 3, 35, 15, 0, 1, 11468800);
                Screen.g.drawString(this.getEffect(true) + "~" + this.getEffect(false), 71, 37, 24);
            } else if (this.kind / 4 == 1) {
                GameObject.game.drawLabel(GameObject.game.statNames, 3, 35, 15, 6 + this.kind % 4, 1, 12583104);
                Screen.g.drawString("+" + this.getEffect(false), 71, 37, 24);
            } else if (this.kind / 4 == 7) {
                GameObject.game.drawLabel(GameObject.game.statNames, 3, 35, 15, 10 + this.kind % 4, 1, 12583104);
                Screen.g.drawString("+" + this.getEffect(false), 71, 37, 24);
            } else {
                GameObject.game.drawLabel(GameObject.game.statNames, 3, 35, 15, 6, 1, 12583104);
                Screen.g.drawString("+" + this.getEffect(false), 71, 37, 24);
            }

            // Type 6 gets an extra row with its secondary effect, which pushes the affix rows
            // down.
            if (this.kind / 4 == 6) {
                Screen.g.setColor(8388736);
                line += 16;
                Screen.g.drawString("药量", 3, 51, 20);
                Screen.g.drawString(String.valueOf(this.getEffect(true)), 71, 53, 24);
            }

            // Only filled slots take a row, and colours alternate by slot parity.
            for (int slot = 0; slot < 4; ++slot) {
                if (this.affixes[slot][0] >= 0) {
                    line += 16;
                    GameObject.game.drawLabel(GameObject.game.statNames, 3, line, 0, this.affixes[slot][0], 1, slot % 2 == 0 ? 49344 : 32896);
                    Screen.g.drawString("+" + this.affixes[slot][1], 71, line + 2, 24);
                }
            }

            if (this.setIndex >= 0) {
                line += 16;
                // Set bonus: stat index and amount
                byte stat = 0;
                int bonus = 0;
                // Each set grants one fixed stat bonus; it is drawn brighter while the player's
                // activeSet equals this set.
                switch (this.setIndex) {
                    case 0:
                        stat = 24;
                        bonus = 30;
                        break;
                    case 1:
                        stat = 25;
                        bonus = 30;
                        break;
                    case 2:
                        stat = 3;
                        bonus = 5;
                }

                GameObject.game.drawLabel(GameObject.game.statNames, 3, line, 0, stat, 1, GameObject.game.player.activeSet == this.setIndex ? 65280 : 19456);
                Screen.g.drawString("+" + bonus, 71, line + 2, 24);
            }
        }

    }

    /**
     * Tier 0 gets no affixes. Otherwise count is tier or tier plus one and the id range up to
     * enhanceCaps is cut into count bands, one per slot, so ids never repeat; the last slot takes
     * the remainder. Tier 3 with count 4 has span 7: bands 0-6, 7-13, 14-20 and 21-28.
     */
    public final void rollAffixes() {
        for (int slot = 0; slot < 4; slot++) {
            this.affixes[slot][0] = -1;
        }
        this.affixSum = 0;

        if (this.tier > 0) {
            int count = GameMIDlet.random(2) + this.tier;
            int span = enhanceCaps[this.tier - 1] / count;

            for (int slot = 0; slot < count; slot++) {
                if (slot == count - 1) {
                    this.affixes[slot][0] = (byte) (GameMIDlet.random(enhanceCaps[this.tier - 1] - span * slot) + span * slot);
                } else {
                    this.affixes[slot][0] = (byte) (GameMIDlet.random(span) + span * slot);
                }

                this.affixes[slot][1] = (byte) this.affixValue(this.affixes[slot][0]);
                this.affixSum += this.affixes[slot][1];
            }
        }

        // Price grows 20 per level and tier step plus a quarter of the affix values; level 10,
        // tier 1 and affixSum 8 give 220 + 40 + 2 = 262.
        this.price = 20 * (this.level + 1) + 20 * (this.tier + 1) + this.affixSum / 4;
    }

    public final int getPrice() {
        this.price = 20 * (this.level + 1) + 20 * (this.tier + 1) + this.affixSum / 4;
        return this.price;
    }

    /**
     * Value is 1 + tier plus level divided by a factor picked by id range: 50 for id 3, 4 below
     * 22, 20 for 22-23, 6 for 24-25, 40 above. Level 40, tier 1, id 5 gives 1 + 10 + 1 = 12.
     */
    public final int affixValue(int affix) {
        if (affix == 3) {
            return 1 + this.level / 50 + this.tier;
        } else if (affix < 22) {
            return 1 + this.level / 4 + this.tier;
        } else if (affix < 24) {
            return 1 + this.level / 20 + this.tier;
        } else {
            return affix < 26 ? 1 + this.level / 6 + this.tier : 1 + this.level / 40 + this.tier;
        }
    }

    /**
     * secondary is used by types 2 and 6 only; primary scales base value by quality plus level
     * except for types 1 and 7. Kind 9 at level 10 gives secondary 10 * 2 + 5 = 25 and primary 10
     * * 2 + 10 = 30, shown as 25~30.
     */
    public final int getEffect(boolean secondary) {
        int value = 0;
        if (this.kind == 32) {
            return 0;
        } else {
            if (secondary) {
                switch (this.kind / 4) {
                    case 2:
                        value = baseValues[this.kind / 4] * (1 + this.kind % 4) + this.level / 2;
                        break;
                    case 6:
                        value = 10 * (2 + this.kind % 4);
                }
            } else if (this.kind / 4 != 1 && this.kind / 4 != 7) {
                value = baseValues[this.kind / 4] * (1 + this.kind % 4) + this.level;
            } else {
                value = baseValues[this.kind / 4] + this.level;
            }

            return value;
        }
    }

    /**
     * Adds the values of every slot holding the given id.
     */
    public final int sumAffix(int affix) {
        int total = 0;

        for (int slot = 0; slot < 4; slot++) {
            if (this.affixes[slot][0] == affix) {
                total += this.affixes[slot][1];
            }
        }

        return total;
    }

    static {
        // Equipment types 0 to 7 share 22 percent of drops; types 8 to 10, the special kinds, take
        // 38, 20 and 20.
        weightsBase = new byte[]{3, 2, 3, 3, 3, 3, 3, 2, 38, 20, 20};
        rarityWeights = new byte[]{81, 15, 3, 1};
        enhanceCaps = new byte[]{20, 29, 29};
        baseValues = new byte[]{5, 5, 10, 10, 4, 3, 2, 5};
        typeSlots = new byte[][]{{2, 9, 13, 22}, {5, 14, 17, 26}, {3, 7, 11, 15, 19, 23, 27}};
        // Equipment kinds fill 0 to 31 (eight types by four qualities), so special kinds start at
        // 32.
        specialOffset = 4 * baseValues.length;
        specialNames = new String[]{"金币", "血药", "法药"};
        tierColors = new int[]{16777215, 255, 65280, 12632064};
    }
}
