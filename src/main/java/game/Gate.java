/*
 * Runs two families of map gate. Kinds 21 and 40 are doors that switch the screen to another level
 * once the player's stage meets a threshold. Kinds 10, 17 and 43 to 48 run either a staged
 * dialogue (mode 0) or a panel trigger (mode 1). load fills mode and params from a level record,
 * and update dispatches each frame to tryPass or updateState. While the gate is active, paint
 * draws the door's hint card or publishes the gate as GameScreen.popup. Gates coordinate with the
 * screen's player through actionState, stage, lastZone and focus, and the meaning of params
 * changes by kind and mode.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Gate extends GameObject {

   /**
    * Read from byte 7 for the dialogue kinds: 0 runs the staged dialogue in updateState, 1 the
    * panel trigger.
    */
   public int mode;
   /**
    * Card text for doors, rebuilt by tryPass on every update so it always matches the player's
    * current stage.
    */
   public String hint;
   /**
    * True while the player is engaged with this gate; paint adds nothing beyond the base sprite
    * unless it is set.
    */
   public boolean active;
   /**
    * Doors keep the required stage, target level index and arrival direction. Mode 0 gates keep a
    * running dialogue index, its end index and a facing code. Mode 1 gates keep a text line and an
    * open flag in params[1].
    */
   public int[] params = new int[3];
   public static final String[] bossNames = new String[]{ "\u5b59 \u609f \u7a7a", "\u571f \u5730 \u4f6c", "\u9ed1 \u65e0 \u5e38", "\u5d14 \u5224 \u5b98", "\u949f    \u9997", "\u79e6 \u5e7f \u738b", "\u695a \u6c5f \u738b", "\u5b8b \u5e1d \u738b", "\u6775 \u5b98 \u738b", "\u5e73 \u7b49 \u738b", "\u6cf0 \u5c71 \u738b", "\u90fd \u5e02 \u738b", "\u535e \u57ce \u738b", "\u8f6c \u8f6e \u738b", "\u9f99 \u592a \u5b50", "\u9f99   \u738b", "\u960e \u7f57 \u738b" };
   /**
    * Static, so bossName and bossIcon hold the last choice made by any gate; a stage missing from
    * paint's switch keeps the previous values.
    */
   public static String bossName;
   public static int bossIcon;
   
   public Gate(int kind, InputState input) {
      super(kind, input);
   }

   /**
    * Always returns true. Marks the gate loaded and inactive before reading kind-specific bytes;
    * kinds not listed keep only what GameObject.load read.
    */
   public final boolean load(byte[] data) {
      super.load(data);
      this.loaded = true;
      this.active = false;
      switch (this.kind) {
         case 10:
         case 17:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
            // Byte 7 is the mode; bytes 8 and 9 become params[0] and params[1].
            this.mode = data[7];
            // bytes are read as unsigned values
            if (data[8] < 0) {
               this.params[0] = data[8] + 256;
               this.params[1] = data[9] + 256;
            } else {
               this.params[0] = data[8];
               if (data[9] < 0)
                  this.params[1] = data[9] + 256;
               else
                  this.params[1] = data[9];
            }
            switch (this.mode) {
               case 0:
                  // Mode 0 gates read their box from bytes 10 to 13 and start unloaded, so paint
                  // shows nothing until updateState sees the locked player come within range.
                  this.left = data[10];
                  this.top = data[11];
                  this.right = data[12];
                  this.bottom = data[13];
                  this.loaded = false;
                  break;
               case 1:
                  // Mode 1 reuses params[1] as its open flag, so it must start at 0 whatever byte
                  // 9 held.
                  this.params[1] = 0;                  
            }
            break;
         case 21:
         case 40:
            // Doors: byte 7 is the stage needed to pass, read unsigned so values up to 255 fit;
            // byte 8 is the level index to load; byte 9 is the direction the player gets on
            // arrival.
            this.params[0] = (int) data[7];
            this.params[1] = (int) data[8];
            this.params[2] = (int) data[9];
            if (data[7] < 0)
               this.params[0] = (int) (data[7] + 256);
            else
               this.params[0] = (int) data[7];
            this.hint = null;
            this.active = false;
      }

      return true;
   }

   /**
    * Drops the params array and hint; update and paint both index params, so neither may run on
    * this gate afterwards.
    */
   public final void release() {
      this.params = (int[]) null;
      this.hint = null;
   }

   public final void paint(Graphics g, int x, int y) {
      if (this.loaded) {
         super.paint(g, x, y);
         if (this.active) {
            switch (this.kind) {
               case 21:
               case 40:
                  // The door card is hidden while the player's actionState is -1, the same
                  // condition under which tryPass ignores input.
                  if (screen.player.actionState != -1) {
                     screen.drawItemCard((this.x >> 10) - x, (this.y >> 10) - y, this.hint, false, GameScreen.staticImages[7], 0, 0);
                  }
                  break;
               case 10:
               case 17:
               case 43:
               case 44:
               case 45:
               case 46:
               case 47:
               case 48:
                  // Publishes this gate as the screen-wide popup; updateState sets it back to null
                  // when the dialogue or panel interaction ends.
                  GameScreen.popup = this;
                  switch (this.mode) {
                     case 0:
                        // params[0] is the dialogue index that key 16 advances in updateState, so
                        // names alternate: even indices pick a name and icon from the player's
                        // stage, odd ones use entry 0. For example, index 11 shows bossNames[0],
                        // while index 12 at stage 80 shows entry 5 with icon 5.
                        if (this.params[0] % 2 == 0) {
                           switch (screen.player.stage) {
                              case 0:
                                 bossIcon = 6;
                                 bossName = bossNames[2];
                                 break;
                              case 10:
                              case 34:
                                 bossIcon = 0;
                                 bossName = bossNames[1];
                                 break;
                              case 46:
                              case 56:
                                 bossIcon = 4;
                                 bossName = bossNames[3];
                                 break;
                              case 66:
                                 bossIcon = 4;
                                 bossName = bossNames[4];
                                 break;
                              case 74:
                                 bossIcon = 0;
                                 bossName = bossNames[1];
                                 break;
                              case 80:
                                 bossIcon = 5;
                                 bossName = bossNames[5];
                                 break;
                              case 88:
                              case 94:
                              case 104:
                              case 114:
                              case 117:
                              case 126:
                              case 134:
                              case 137:
                              case 146:
                              case 154:
                              case 159:
                              case 161:
                              case 163:
                              case 165:
                              case 176:
                              case 179:
                              case 181:
                              case 183:
                              case 185:
                              case 187:
                              case 212:
                              case 215:
                              case 217:
                                 bossIcon = 0;
                                 bossName = bossNames[1];
                                 break;
                              case 97:
                                 bossIcon = 5;
                                 bossName = bossNames[6];
                                 break;
                              case 107:
                                 bossIcon = 5;
                                 bossName = bossNames[7];
                                 break;
                              case 121:
                                 bossIcon = 5;
                                 bossName = bossNames[8];
                                 break;
                              case 129:
                                 bossIcon = 5;
                                 bossName = bossNames[9];
                                 break;
                              case 139:
                                 bossIcon = 5;
                                 bossName = bossNames[10];
                                 break;
                              case 149:
                                 bossIcon = 5;
                                 bossName = bossNames[11];
                                 break;
                              case 167:
                                 bossIcon = 5;
                                 bossName = bossNames[13];
                                 break;
                              case 189:
                                 bossIcon = 1;
                                 bossName = bossNames[14];
                                 break;
                              case 198:
                                 bossIcon = 2;
                                 bossName = bossNames[15];
                                 break;
                              case 222:
                                 bossIcon = 5;
                                 bossName = bossNames[16];
                                 break;
                              case 234:
                                 bossIcon = 5;
                                 bossName = bossNames[16];
                                 break;
                              default:
                                 break;
                           }
                        } else
                           bossName = bossNames[0];
                        break;
                     case 1:
                        // Mode 1 shows text line params[0] on a fixed 124 by 100 card above the
                        // player, shifted by this gate's top edge.
                        String hintStrip = screen.getTextLine(screen.lineText, this.params[0]);
                        bossName = bossNames[1];
                        screen.drawItemCard((screen.player.x >> 10) - x, (screen.player.y >> 10) - y + this.top - 4, hintStrip, true, GameScreen.staticImages[0], 124, 100);
                  }
            }            

         }
      }
   }

   /**
    * Kinds other than the door and dialogue kinds do nothing per frame.
    */
   public final void update() {
      switch (this.kind) {
         case 10:
         case 17:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
            this.updateState();
            break;
         case 21:
         case 40:
            this.tryPass();
            break;
         
      }
   }

   /**
    * The hint is rebuilt first, then input is handled. A touch activates the door. Once active,
    * key 16 passes only when the stage requirement holds; otherwise the door deactivates as soon
    * as inBounds fails for the player's box grown by 6 on each side.
    */
   public final void tryPass() {      
      if (screen.player.stage >= this.params[0]) {
         this.hint = null;
         // The unlocked message includes text line params[1] + 1.
         this.hint = (new StringBuffer()).append("\u901a\u5f80\uff1a").append(screen.getTextLine(screen.lineText, this.params[1] + 1)).append(",\u4f60\u73b0\u5728\u53ef\u4ee5\u901a\u8fc7\u4e86\u3002").toString();
      } else {
         this.hint = null;
         this.hint = "\u73b0\u5728\u8fd8\u4e0d\u80fd\u901a\u8fc7,\u4f60\u9700\u8981\u5b8c\u6210\u4efb\u52a1\u3002";
      }
      // Input is skipped while the player is locked, but the hint above has already been
      // refreshed.
      if (screen.player.actionState == -1) {
         return;
      } 
      if (this.active) {
         if (screen.player.stage >= this.params[0] && screen.wasKeyPressed(16)) {
            // Input is cleared before switching to state 5 so the same press is not read again.
            // The target level and facing come from params[1] and params[2], and slot 0 is saved
            // at the moment of passing.
            screen.resetInput();
            screen.state = 5;
            screen.levelIndex = this.params[1];
            screen.player.dir = this.params[2];
            screen.writeSaveSlot(0);
         } else if (!this.inBounds(screen.player.originX + screen.player.left - 6, screen.player.originY + screen.player.top - 6, screen.player.originX + screen.player.right + 6, screen.player.originY + screen.player.bottom + 6))
            this.active = false;
      } else if (this.touches(screen.player)) {
         screen.showMinimap = false;
         screen.showMessage = false;
         this.active = true;
      }
   }

   /**
    * Mode 0 is a staged dialogue. When the player's stage equals params[0] plus Config.stageOffset
    * and the player touches the gate, the player is locked and parked beside it. The gate then
    * appears, steps through setStage 0, 1 and 2, and key 16 advances params[0] until it equals
    * params[1]. Finally the player's stage becomes params[1] plus the offset. Mode 1 opens a panel
    * after two separate key 16 presses.
    */
   public final void updateState() {
      int hintStrip;
      switch (this.mode) {
         case 0:
            // This branch runs only while the player is locked and lastZone matches this gate's
            // zone, which the trigger further down arranges.
            if (screen.player.actionState == -1) {
               if (screen.player.lastZone == this.zone) {
                  if (!this.loaded) {
                     // positions are fixed point, 1024 units per pixel
                     if (this.right - this.left > this.bottom - this.top) {
                        if (screen.player.x < super.x + 36864 && (screen.player.x > super.x - 36864)) {
                           this.loaded = true;
                           this.setStage(0);
                        }
                     } else if (screen.player.y < super.y + 24576 && (screen.player.y > super.y - 24576)) {
                        this.loaded = true;
                        this.setStage(0);
                     }
                  } else {
                     // The cases follow the setStage calls in this method: 0 first, 1 once
                     // reached() holds, 2 after the last dialogue line.
                     switch (this.flags & 0xffffff) {
                        case 0:                           
                           if(this.reached())
                              this.setStage(1);
                           break;
                        case 1:
                           if (this.active) {
                              if (screen.wasKeyPressed(16)) {
                                 // Example: params[0] 10 and params[1] 14 trigger at stage 10 plus
                                 // the offset; the touch makes params[0] 11, three presses reach
                                 // 14, and stage becomes 14 plus the offset.
                                 params[0]++;
                                 if (this.params[0] == this.params[1]) {
                                    GameScreen.popup = null;
                                    this.setStage(2);
                                    this.active = false;
                                 }
                              }
                           } else {
                              // Not yet active: once the player is within 24 pixels horizontally,
                              // the animation is chosen from params[2] (2 uses Integer.MIN_VALUE,
                              // 0 uses 0, an odd code uses 1 or 2 by vertical side). The player is
                              // then stopped, and key presses start to count.
                              if (super.x - screen.player.x >> 10 > -24 && super.x - screen.player.x >> 10 < 24) {
                                 if (super.y - screen.player.y >> 10 > -10) {
                                    if (params[2] % 2 == 0) {
                                       if (params[2] == 2)
                                          screen.player.setAnim(0, Integer.MIN_VALUE);
                                       else
                                          screen.player.setAnim(0, 0);
                                    } else
                                       screen.player.setAnim(0, 1);
                                    screen.player.actionState = -1;
                                    this.active = true;
                                    screen.player.moveX = 0;
                                    screen.player.moveY = 0;
                                 } else {

                                    if (super.y - screen.player.y >> 10 < 10) {
                                       if (params[2] % 2 == 0) {
                                          if (params[2] == 2)
                                             screen.player.setAnim(0, Integer.MIN_VALUE);
                                          else
                                             screen.player.setAnim(0, 0);
                                       } else
                                          screen.player.setAnim(0, 2);
                                       screen.player.actionState = -1;
                                       this.active = true;
                                       screen.player.moveX = 0;
                                       screen.player.moveY = 0;
                                    }
                                 }
                              }
                           }
                           break;
                        case 2:
                           if (this.reached()) {
                              // Ends the sequence: restores the player's heading animation,
                              // removes the gate and commits the new stage. Reaching stage 239
                              // switches the screen to state 18 instead of saving.
                              screen.player.setAnim(0, screen.player.heading);
                              this.present = false;
                              screen.showMessage = true;
                              screen.player.stage = this.params[1] + Config.stageOffset;
                              screen.player.lastStage = screen.player.stage;
                              if (screen.player.lastStage == 239) {
                                 screen.state = 18;
                                 screen.step = 0;
                              } else {
                                 screen.writeSaveSlot(0);
                                 // Focus goes to the helper when it is present, otherwise back to
                                 // the player, replacing the null focus the trigger set.
                                 if (screen.helper.present)
                                    screen.focus = screen.helper;
                                 else
                                    screen.focus = screen.player;
                              }
                           }
                     }
                  }
               }
            } else if (screen.player.stage == this.params[0] + Config.stageOffset) {
               // Trigger: lock the player, move params[0] past the trigger stage, and park the
               // player 10 pixels (10240) from the gate. params[2] records a facing code that the
               // dialogue branch later turns into an animation.
               if (this.touches(screen.player)) {
                  screen.player.actionState = -1;
                  this.params[0]++;
                  int dx = this.x - screen.player.x;
                  if (dx < 0)
                     dx = -dx;
                  int dy = this.y - screen.player.y;
                  if (dy < 0)
                     dy = -dy;
                  // Example: a gate at x 100 px with the player at x 120 px and equal y gives dx >
                  // dy with the gate on the left, so the player moves to x 110 px and the code is
                  // 2.
                  if (dx > dy) {
                     if (this.x < screen.player.x) {
                        screen.player.moveTo(this.x + 10240, this.y);
                        this.params[2] = 2;
                     } else {
                        screen.player.moveTo(this.x - 10240, this.y);
                        this.params[2] = 0;
                     }
                  } else if (this.y <= screen.player.y) {
                     // Vertical approaches also shift the player 2 pixels (2048) up or down from
                     // the gate's y.
                     screen.player.moveTo(this.x + 10240, this.y + 2048);
                     this.params[2] = 1;
                  } else {
                     screen.player.moveTo(this.x + 10240, this.y - 2048);
                     this.params[2] = 2;
                  }
                  screen.showMessage = false;
                  screen.showMinimap = false;
                  screen.focus = null;
                  // Setting lastZone lets the locked branch above recognise this gate.
                  screen.player.lastZone = this.zone;
                  this.active = false;

               }
            }
            break;
         case 1:
            if (this.params[1] == 0) {
               if (this.touches(screen.player))
                  if (screen.wasKeyPressed(16) && screen.player.actionState == 0) {
                     this.active = true;
                     this.params[1] = 1;
                     this.params[0] = 0;
                     screen.player.actionState = -1;
                     screen.showMinimap = false;
                     screen.showMessage = false;
                     screen.focus = null;
                  }
            } else if (this.params[1] == 1)
               if (screen.player.actionState == -1) {
                  // The second press opens screen state 12 with panel cursors reset and units 0 to
                  // 7 prepared, then clears this gate's popup.
                  if (screen.wasKeyPressed(16)) {
                     screen.resetInput();
                     screen.state = 12;
                     GameScreen.inPanel = true;
                     screen.cursors[4] = 0;
                     screen.cursors[0] = 8;
                     screen.redraw = true;
                     
                     for (hintStrip = 0; hintStrip < 8; hintStrip++)
                        screen.setupUnit(hintStrip, hintStrip);

                     screen.step = 0;
                     screen.subPage = 4;
                     this.active = false;
                     GameScreen.popup = null;
                  }
               } else if (screen.player.x - super.x >> 10 > this.right + 5 || screen.player.x - super.x >> 10 < this.left - 5 || screen.player.y - super.y >> 10 < this.top - 5 || screen.player.y - super.y >> 10 > this.bottom + 5)
                  this.params[1] = 0;

      }
   }
}
