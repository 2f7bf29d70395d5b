/*
 * Represents a game item: generate rolls a fresh item's group, tier, level and quality,
 * rollAttributes fills up to four attribute slots, and readFrom and writeTo convert it to a
 * five-byte record. Below nameOffset, itemId packs a name group (itemId / 4) and a tier (itemId %
 * 4); ids from nameOffset up name the typeNames entries. setItemId and setQuality derive the
 * sprite stage and skill type from these values. update links at most one touching item to the
 * player, and drawName and drawInfo render it.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Item extends GameObject {

   public int itemId;
   public int quality;
   public int level;
   /**
    * Row of attrSlots that contains itemId, set only at quality 2; -1 otherwise.
    */
   public int skillType;
   /**
    * Four slots of attribute id and amount; id -1 marks an empty slot, and amounts are always
    * derived by calcPrice from level and quality.
    */
   public byte[][] attrs = new byte[4][2];
   /**
    * Sum of the slot amounts; a quarter of it feeds value.
    */
   public int attrTotal;
   public int value;
   /**
    * Percent weights for the name group picked in generate, summing to 100; groups 8 to 10 take 78
    * of them and map to the typeNames ids.
    */
   public static final byte[] levelWeights = new byte[]{ 3, 2, 3, 3, 3, 3, 3, 2, 38, 20, 20 };
   /**
    * These also sum to 100. Qualities 1-3 are scaled by 100 + stats[5] and compared to
    * random(10000), and quality 0 keeps the rest; with stats[5] = 0 the odds are 81/15/3/1 percent.
    */
   public static final byte[] dropWeights = new byte[]{ 81, 15, 3, 1 };
   /**
    * Exclusive upper bound on attribute ids for qualities 1, 2 and 3 in rollAttributes.
    */
   public static final byte[] valueBase = new byte[]{ 20, 29, 29 };
   /**
    * Base effect per name group 0 to 7; its length of 8 also fixes nameOffset at 32.
    */
   public static final byte[] baseValues = new byte[]{ 5, 5, 10, 10, 4, 3, 2, 5 };
   /**
    * Item ids that give skill type 0, 1 or 2 at quality 2; no id appears in two rows.
    */
   public static final byte[][] attrSlots = new byte[][]{
           { 2, 9, 13, 22 },
           { 5, 14, 17, 26 }, 
           { 3, 7, 11, 15, 19, 23, 27 }};
   public static String[] typeNames = new String[]{ "\u91d1\u5e01", "\u8840\u836f", "\u6cd5\u836f" };
   
   public static String skillName;
   public static int nameOffset = 4 * baseValues.length;
   /**
    * RGB name colour per quality 0 to 3, used by drawInfo.
    */
   public static final int[] qualityColors = new int[]{ 0xffffff, 0xff, 0xff00, 0xc0c000 };

   public Item(int kind, InputState input) {
      super(kind, input);
   }

   /**
    * Attributes are copied element by element, so the two items never share attrs arrays.
    * setItemId runs before setQuality because the skill lookup reads itemId.
    */
   public final void copyFrom(Item other) {
      this.level = other.level;
      for (int i = 0; i < attrs.length; i++) {
         this.attrs[i][0] = other.attrs[i][0];
         this.attrs[i][1] = other.attrs[i][1];
      }

      this.value = other.value;
      this.attrTotal = other.attrTotal;
      this.setItemId(other.itemId);
      this.setQuality(other.quality);
      this.present = other.present;
   }

   /**
    * Expects the layout writeTo produces; bit 32 of the first byte marks an empty record. Level
    * and quality are set before the attribute loop because calcPrice derives each amount from them
    * rather than from stored data.
    */
   public final void readFrom(byte[] data, int offset) {
      this.itemId = GameMIDlet.readBits(data, offset, 1);
      if ((this.itemId & 32) == 0) {
         this.present = true;
         this.setItemId(this.itemId & 31);
         this.level = GameMIDlet.readBits(data, offset + 1, 1);
         int bits = GameMIDlet.readBits(data, offset + 2, 3);
         this.setQuality(bits >> 20 & 3);
         attrTotal = 0;

         // four 5-bit attribute ids, 31 marks an empty slot
         for (int i = 0; i < this.attrs.length; i++) {
            this.attrs[i][0] = (byte) (bits & 31);
            if (this.attrs[i][0] < 31) {
               attrs[i][1] = (byte) calcPrice(this.attrs[i][0]);
               attrTotal += attrs[i][1];
            } else
               this.attrs[i][0] = -1;
            bits >>= 5;
         }

      } else
         this.present = false;
   }

   /**
    * Bytes 0 and 1 hold id and level. The loop packs quality above four 5-bit ids with slot 0
    * lowest, so quality lands at bit 20, and bytes 2 to 4 take that value low byte first. Amounts
    * are not stored.
    */
   public final void writeTo(byte[] data, int offset) {
      if (this.present) {
         data[offset] = (byte) this.itemId;
         data[offset + 1] = (byte) this.level;
         // pack quality and four 5-bit attribute ids into three bytes
         int bits = this.quality;
         for (int i = this.attrs.length - 1; i >= 0; i--) {
            bits <<= 5;
            if (this.attrs[i][0] < 0)
               bits |= 31;
            else
               bits |= this.attrs[i][0];
         }

         for (int i = 0; i < 3; i++) {
            data[offset + 2 + i] = (byte) (bits & 255);
            bits >>= 8;
         }

      } else {
         // An absent item writes only the flag byte; the other four bytes keep what they held.
         data[offset] = 32;
      }
   }

   /**
    * Picks the definition at Config.itemDefs[3 + itemId / 4]; for definitions whose kind is not 1,
    * the sprite stage shows the tier itemId % 4.
    */
   public final void setItemId(int id) {
      itemId = id;
      itemDef = Config.itemDefs[3 + itemId / 4];
      if (itemDef.getKind() == 1)
         setStage(0);
      else
         setStage(itemId % 4);
      if (itemDef.sw.state == 1)
         setState(0);
   }

   /**
    * Example: itemId 14 at quality 2 gives skillType 1; any other quality gives -1.
    */
   public final void setQuality(int q) {
      quality = q;
      skillType = -1;
      if (quality == 2)
         for (int i = 0; i < attrSlots.length; i++)
            for (int j = 0; j < attrSlots[i].length; j++)
               if (itemId == attrSlots[i][j])
                  skillType = i;
   }

   public final void paint(Graphics graphics, int xOffset, int yOffset) {
      super.paint(graphics, xOffset, yOffset);
   }

   public final void drawName(Graphics g, int xOffset, int yOffset) {
      // Only the item linked to the player gets a label, 10 pixels above it; ids below nameOffset
      // come from hintText, the rest from typeNames.
      if (screen.player.item == this) {
         g.setClip((x >> 10) - xOffset, (y >> 10) - yOffset - 10, 40, 20);
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         g.setColor(0xfbcdcd);
         if (itemId < nameOffset)
            screen.drawTextSegment((x >> 10) - xOffset, (y >> 10) - yOffset - 10, screen.hintText, itemId, 3, 0xffff00);
         else
            g.drawString(typeNames[itemId - nameOffset], (x >> 10) - xOffset, (y >> 10) - yOffset - 10, Graphics.TOP | Graphics.LEFT);
      }
   }


   public final void update() {
      // With no linked item, the first touching item claims the link, and items beyond the
      // player's box grown by 90 horizontally and 110 vertically are hidden. The linked item drops
      // the link once contact ends.
      if (screen.player.item == null) {
         if (this.touches(screen.player)) {
            screen.player.item = this;
         } else if (!this.inBounds(screen.player.originX + screen.player.left - 90, screen.player.originY + screen.player.top - 110, screen.player.originX + screen.player.right + 90, screen.player.originY + screen.player.bottom + 110))
            this.hide();
      } else if (!this.touches(screen.player) && screen.player.item == this)
         screen.player.item = null;
   }

   /**
    * A non-negative treasureLv without smallItem produces an item only when the first roll is
    * under 20; a negative one always does and uses its magnitude. typeIndex and qualityIndex above
    * 0 force the group and quality, counted from one.
    */
   public final void generate(int treasureLv, boolean smallItem, int attrType, int attrRange, int typeIndex, int qualityIndex) {
      int r = GameMIDlet.random(100);
      if (treasureLv >= 0) {
         if (!smallItem) {
            if (r >= 20)
               return;
         }
      }
      if (treasureLv < 0)
         treasureLv = -treasureLv;

      level = GameMIDlet.random(treasureLv) + 1;
      int nameIndex;
      if (typeIndex > 0)
         nameIndex = typeIndex - 1;
      else {
         // weighted pick over levelWeights
         r = GameMIDlet.random(100);
         nameIndex = 0;
         int r2 = levelWeights[0];
         // Example: r = 20 passes the cumulative weights 3, 5, 8, 11, 14, 17 and 20, then stops at
         // 22, giving group 7.
         while (nameIndex < levelWeights.length - 1 && r >= r2)
            r2 += levelWeights[++nameIndex];
      }
      if (attrType >= 0)
         setAttrs(nameIndex, attrType, attrRange, 0);
      int r8 = GameMIDlet.random(100);
      if (nameIndex == 7 || nameIndex == 1) {
         // Groups 1 and 7 take a uniform tier from r8 / 25.
         itemId = nameIndex * 4 + r8 / 25;

      } else if (nameIndex < 7) {
         int lvSub = 0;
         int r5 = 40;
         // Thresholds grow 40, 70, 130: r8 below 40 gives tier 0, 40 to 69 gives tier 1, and 70
         // and up gives tier 2.
         while (lvSub < 3 && r8 >= r5) {
            r5 += r5 - 10;
            lvSub++;
         }
         // A tier that exceeds treasureLv / 5 by d is kept only when random(d * 100) is at most 5
         // / d; for d = 1, that means rolls 0 to 5.
         if (lvSub > treasureLv / 5)
            if (GameMIDlet.random((lvSub - treasureLv / 5) * 100) > 5 / (lvSub - treasureLv / 5))
               lvSub = treasureLv / 5;

         itemId = nameIndex * 4 + lvSub;
         if (qualityIndex > 0) {
            quality = qualityIndex - 1;

         } else {
            r = GameMIDlet.random(10000);
            // r6 scales the weights of qualities 1 to 3; stats[5] raises it, and for small items
            // treasureLv raises it by that percent. Example: stats[5] 0, smallItem and treasureLv
            // 20 give r6 120 and a first threshold of 10000 - 19 * 120 = 7720.
            int r6 = 100 + GameObject.screen.player.stats[5];
            if (smallItem)
               r6 = r6 * (100 + treasureLv) / 100;
            int r7 = 10000 - (100 - dropWeights[0]) * r6;
            int t = 0;
            while (t < dropWeights.length - 1 && r >= r7)
               r7 += dropWeights[++t] * r6;
            // Same cap as the tier: a quality above treasureLv / 3 survives only when random(d *
            // 100) is at most 10.
            if (t > treasureLv / 3)
               if (GameMIDlet.random((t - treasureLv / 3) * 100) > 10)
                  t = treasureLv / 3;

            quality = t;

         }
      } else {
         // Groups 8 to 10 become ids 32 to 34, the typeNames entries.
         itemId = nameOffset + (nameIndex - baseValues.length);

      }
      present = true;

   }

   /**
    * Rows are 15 pixels apart: skill name at y 3, item name at 18 in its quality colour, main
    * effect at 33, and group 6's extra line at 48. Then come one row per filled slot and a final
    * skill bonus row. py tracks the last row used, so slots start at 48, or at 63 after the group
    * 6 line.
    */
   public final void drawInfo() {
      if (present) {

         int py = 3;

         GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

         if (skillType >= 0) {
            if (screen.player.equipped == skillType)
               screen.drawTextSegment(18, 3, skillName, skillType, 4, 0xff00);
            else
               screen.drawTextSegment(18, 3, skillName, skillType, 4, 0x4c00);
         }

         py += 15;
         screen.drawTextSegment(20, 18, screen.hintText, itemId, 3, qualityColors[quality]);

         py += 15;
         // Group 2 shows a range from getEffect(true) to getEffect(false); groups 1 and 7 pick
         // their icon by tier.
         if (itemId / 4 == 2) {
            screen.drawIcon(screen.iconSheet, 3, 33, 15, 0, 1, 0xaf0000);
            GameScreen.graphics.drawString((new StringBuffer().append(getEffect(true)).append("~").append(getEffect(false)).toString()), 71, 35, Graphics.TOP | Graphics.RIGHT);
         } else if (itemId / 4 == 1) {
            screen.drawIcon(screen.iconSheet, 3, 33, 15, 6 + itemId % 4, 1, 0xc000c0);
            GameScreen.graphics.drawString((new StringBuffer().append("+").append(String.valueOf(getEffect(false))).toString()), 71, 35, Graphics.TOP | Graphics.RIGHT);
         } else if (itemId / 4 == 7) {
            screen.drawIcon(screen.iconSheet, 3, 33, 15, 10 + itemId % 4, 1, 0xc000c0);
            GameScreen.graphics.drawString((new StringBuffer().append("+").append(String.valueOf(getEffect(false))).toString()), 71, 35, Graphics.TOP | Graphics.RIGHT);
         } else {
            screen.drawIcon(screen.iconSheet, 3, 33, 15, 6, 1, 0xc000c0);
            GameScreen.graphics.drawString((new StringBuffer().append("+").append(String.valueOf(getEffect(false))).toString()), 71, 35, Graphics.TOP | Graphics.RIGHT);
         }

         if (itemId / 4 == 6) {
            GameScreen.graphics.setColor(0x800080);
            py += 15;
            GameScreen.graphics.drawString("\u643a\u5e26\u836f\u91cf", 3, 48, Graphics.TOP | Graphics.LEFT);
            GameScreen.graphics.drawString(String.valueOf(getEffect(true)), 71, 50, Graphics.TOP | Graphics.RIGHT);
         }

         for (int i = 0; i < 4; i++) {
            if (attrs[i][0] >= 0) {
               py += 15;
               screen.drawIcon(screen.iconSheet, 3, py, 0, attrs[i][0], 1, i % 2 == 0 ? 0xc0c0 : 0x8080);
               GameScreen.graphics.drawString((new StringBuffer().append("+").append(String.valueOf(attrs[i][1])).toString()), 71, py + 2, Graphics.TOP | Graphics.RIGHT);

            }
         }

         if (skillType >= 0) {
            py += 15;
            int icon = 0;
            String value = String.valueOf(0);
            // Skill bonus icon and amount per skill type, drawn green when the player's equipped
            // value equals skillType.
            switch (skillType) {
               case 0:
                  icon = 24;
                  value = String.valueOf(30);
                  break;
               case 1:
                  icon = 25;
                  value = String.valueOf(30);
                  break;
               case 2:
                  icon = 3;
                  value = String.valueOf(5);
                  break;
               default:
                  break;
            }
            screen.drawIcon(screen.iconSheet, 3, py, 0, icon, 1, screen.player.equipped == skillType ? 0xff00 : 0x4c00);
            GameScreen.graphics.drawString((new StringBuffer().append("+").append(value).toString()), 71, py + 2, Graphics.TOP | Graphics.RIGHT);
         }

      }
   }

   /**
    * Quality q fills q or q + 1 slots in ascending id bands of valueBase[q - 1] / count, with the
    * last band taking the remainder. When random(n) returns 0 to n - 1, ids never repeat. Example:
    * quality 2 with 3 slots gives bands 0-8, 9-17 and 18-28. Quality 0 leaves every slot empty.
    */
   public final void rollAttributes() {
      for (int i = 0; i < 4; i++)
         attrs[i][0] = -1;
      attrTotal = 0;

      int slotCount;
      int range;

      if (quality > 0) {
         slotCount = quality + GameMIDlet.random(2);
         range = valueBase[quality - 1] / slotCount;
         for (int i = 0; i < slotCount; i++) {
            if (i == slotCount - 1)
               attrs[i][0] = (byte) (range * i + GameMIDlet.random(valueBase[quality - 1] - range * i));
            else
               attrs[i][0] = (byte) (range * i + GameMIDlet.random(range));
            attrs[i][1] = (byte) calcPrice(attrs[i][0]);
            attrTotal += attrs[i][1];
         }
      }
      // Example: level 5, quality 1 and attrTotal 8 give 120 + 40 + 2 = 162.
      value = 20 * (level + 1) + 20 * (quality + 1) + attrTotal / 4;
      
   }

   public final int computeValue() {
      // Same formula that ends rollAttributes; the result is also stored in value.
      value = 20 * (level + 1) + 20 * (quality + 1) + attrTotal / 4;
      return value;
   }

   /**
    * Amount of one slot: 1 + quality plus level divided by a per-id step: 50 for id 3, 4 below 22,
    * 20 for 22-23, 6 for 24-25, 40 above. Example: level 20, quality 2, id 10 gives 1 + 5 + 2 = 8.
    */
   public final int calcPrice(int attr) {
      int price;
      if (attr == 3)
         price = 1 + level / 50 + quality;

      else if (attr < 22)
         price = 1 + level / 4 + quality;

      else if (attr < 24)
         price = 1 + level / 20 + quality;

      else if (attr < 26)
         price = 1 + level / 6 + quality;

      else
         price = 1 + level / 40 + quality;

      return price;
   }

   /**
    * Example: itemId 9 (group 2, tier 1) at level 7 gives 10 * 2 + 3 = 23 with alt and 10 * 2 + 7
    * = 27 without, shown as 23~27. With alt, groups other than 2 and 6 give 0.
    */
   public final int getEffect(boolean alt) {
      int value = 0;
      if (itemId == 32)
         return 0;
      if (alt) {
         switch (itemId / 4) {
            case 2:
               value = baseValues[itemId / 4] * (1 + itemId % 4) + level / 2;
               break;
            case 6:
               value = 10 * (2 + itemId % 4);
               break;
         }

      } else {
         if (itemId / 4 == 1 || itemId / 4 == 7)
            value = baseValues[itemId / 4] + level;
         else
            value = baseValues[itemId / 4] * (1 + itemId % 4) + level;

      }
      return value;
   }

   /**
    * Adds the amounts of every slot holding attrId, so repeated ids stack.
    */
   public final int sumAttr(int attrId) {
      int val = 0;
      for (int i = 0; i < 4; i++)
         if (attrs[i][0] == attrId)
            val += attrs[i][1];

      return val;
   }

}
