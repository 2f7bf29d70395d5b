/*
 * Drives two kinds of map objects chosen by sprite type. Types 10, 17 and 43-48 run either a step
 * sequence that moves plotStep forward (mode 0) or a trigger that opens the shop panel (mode 1).
 * Types 21 and 40 send the player to another stage once plotStep reaches a stored value.
 * loadFromData fills params from the record, think runs the logic for the type each tick, and
 * paint draws the sprite and, while triggered, a dialog or the boss name and tier it writes to
 * static fields. Engaging usually locks the player by setting its state to -1, and later steps
 * test that state, so the lock must come before the taps.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TaskGate extends Sprite2 {

    /**
     * Counters for each type. In mode 0, params[0] is the current step relative to
     * TileMap.loadCount, params[1] is the step to stop at, and params[2] is the side the player
     * was steered to. In mode 1, params[0] is the stageNames line shown, and params[1] is 0 while
     * idle and 1 once engaged. For types 21 and 40 they are the plotStep needed, the target stage
     * and the entry index.
     */
    public int[] params = new int[3];

    /**
     * Dialog text for types 21 and 40, rebuilt by tryPass on every tick.
     */
    public String hintText;

    /**
     * Record byte 7 for types 10, 17 and 43-48: 0 runs the step sequence and 1 runs the shop
     * trigger. Any other value makes think and paint do nothing past drawing the sprite.
     */
    public int mode;

    /**
     * Set while the player is engaged with this object. paint draws the dialog or writes the boss
     * name only while it is set.
     */
    public boolean triggered;

    public static final int hintY = (MainCanvas.h / 2 + 10);

    /**
     * Computed once at class initialization from the screen size. In mode 1 it is passed with
     * hintLineY to drawDialog.
     */
    public static final int hintX = MainCanvas.w - 60;

    public static final int hintLineY = (MainCanvas.h / 2 + 10);

    /**
     * Names paint copies into currentBossName: index 0 on odd steps of a sequence, and an index
     * chosen by plotStep on even steps.
     */
    public static final String[] bossNames = {"\u5b59\u609f\u7a7a", "\u571f\u5730\u4f6c", "\u9ed1\u65e0\u5e38",
            "\u5d14\u5224\u5b98", "\u949f  \u9997", "\u79e6\u5e7f\u738b", "\u695a\u6c5f\u738b", "\u5b8b\u5e1d\u738b",
            "\u6775\u5b98\u738b", "\u5e73\u7b49\u738b", "\u6cf0\u5c71\u738b", "\u90fd\u5e02\u738b",
            "\u535e\u57ce\u738b", "\u8f6c\u8f6e\u738b", "\u9f99\u592a\u5b50", "\u9f99  \u738b", "\u960e\u7f57\u738b"};

    /**
     * Written by paint each frame while a mode 0 or mode 1 object is triggered.
     */
    public static String currentBossName;

    /**
     * Tier that goes with currentBossName. It is written only on even steps in mode 0 and is left
     * unchanged on odd steps and for unlisted plotStep values.
     */
    public static int bossTier;

    public TaskGate(int type, Animation animation) {
        super(type, animation);
    }

    /**
     * Reads the fields for each type after the common record: bytes 7-13 for types 10, 17 and
     * 43-48, and bytes 7-9 for types 21 and 40. It always returns true and marks the object alive
     * and untriggered.
     */
    public final boolean loadFromData(byte[] bArr) {
        super.loadFromData(bArr);
        alive = true;
        this.triggered = false;
        switch (type) {
            case 10:
            case 17:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                this.mode = bArr[7];
                // both counters are stored as unsigned bytes
                if (bArr[8] < 0) {
                    this.params[0] = bArr[8] + 256;
                    this.params[1] = bArr[9] + 256;
                } else {
                    this.params[0] = bArr[8];
                    if (bArr[9] < 0) {
                        this.params[1] = bArr[9] + 256;
                    } else {
                        this.params[1] = bArr[9];
                    }
                }
                // Mode 0 takes its box from bytes 10-13 and starts not alive, so paint draws
                // nothing until updateState reveals it. Mode 1 starts idle.
                switch (this.mode) {
                    case 0:
                        this.boxLeft = bArr[10];
                        this.boxTop = bArr[11];
                        this.boxRight = bArr[12];
                        this.boxBottom = bArr[13];
                        this.alive = false;
                        return true;
                    case 1:
                        this.params[1] = 0;
                        return true;
                    default:
                        return true;
                }
            case 21:
            case 40:
                // Needed plotStep is read unsigned; target stage and entry index are read signed.
                this.params[0] = bArr[7];
                this.params[1] = bArr[8];
                this.params[2] = bArr[9];
                if (bArr[7] < 0) {
                    this.params[0] = bArr[7] + 256;
                } else {
                    this.params[0] = bArr[7];
                }
                this.hintText = null;
                this.triggered = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Drops the params array and the hint text.
     */
    public final void reset() {
        this.params = null;
        this.hintText = null;
    }

    /**
     * Draws only while alive. While triggered, types 10, 17 and 43-48 also put this object in
     * MainCanvas.task every frame, and types 21 and 40 draw their hint at the object.
     */
    public final void paint(Graphics graphics, int i, int i2) {
        if (this.alive) {
            super.paint(graphics, i, i2);
            if (this.triggered) {
                switch (this.type) {
                    case 10:
                    case 17:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                        MainCanvas.task = this;
                        switch (this.mode) {
                            case 0:
                                // Even step counts take name and tier from the plotStep the
                                // sequence started at, since updateState sets plotStep only when
                                // the sequence ends. Odd counts use bossNames[0]. Example: a
                                // sequence started at plotStep 80 shows index 5 with tier 5 on its
                                // even steps.
                                if (this.params[0] % 2 == 0) {
                                    switch (world.player.plotStep) {
                                        case 0:
                                            bossTier = 6;
                                            currentBossName = bossNames[2];
                                            return;
                                        case 10:
                                        case 34:
                                            bossTier = 0;
                                            currentBossName = bossNames[1];
                                            return;
                                        case 46:
                                        case 56:
                                            bossTier = 4;
                                            currentBossName = bossNames[3];
                                            return;
                                        case 66:
                                            bossTier = 4;
                                            currentBossName = bossNames[4];
                                            return;
                                        case 74:
                                            bossTier = 0;
                                            currentBossName = bossNames[1];
                                            return;
                                        case 80:
                                            bossTier = 5;
                                            currentBossName = bossNames[5];
                                            return;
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
                                            bossTier = 0;
                                            currentBossName = bossNames[1];
                                            return;
                                        case 97:
                                            bossTier = 5;
                                            currentBossName = bossNames[6];
                                            return;
                                        case 107:
                                            bossTier = 5;
                                            currentBossName = bossNames[7];
                                            return;
                                        case 121:
                                            bossTier = 5;
                                            currentBossName = bossNames[8];
                                            return;
                                        case 129:
                                            bossTier = 5;
                                            currentBossName = bossNames[9];
                                            return;
                                        case 139:
                                            bossTier = 5;
                                            currentBossName = bossNames[10];
                                            return;
                                        case 149:
                                            bossTier = 5;
                                            currentBossName = bossNames[11];
                                            return;
                                        case 167:
                                            bossTier = 5;
                                            currentBossName = bossNames[13];
                                            return;
                                        case 189:
                                            bossTier = 1;
                                            currentBossName = bossNames[14];
                                            return;
                                        case 198:
                                            bossTier = 2;
                                            currentBossName = bossNames[15];
                                            return;
                                        case 222:
                                            bossTier = 5;
                                            currentBossName = bossNames[16];
                                            return;
                                        case 234:
                                            bossTier = 5;
                                            currentBossName = bossNames[16];
                                            return;
                                        // Unlisted steps keep the previous name and tier.
                                        default:
                                            return;
                                    }
                                } else {
                                    currentBossName = bossNames[0];
                                    return;
                                }
                            case 1:
                                // Mode 1 shows stageNames line params[0], which is set to 0 on
                                // engaging, in a dialog over the player with face image 0.
                                String line = world.getLine(world.stageNames, this.params[0]);
                                currentBossName = bossNames[1];
                                world.drawDialog((world.player.x >> 10) - i, ((world.player.y >> 10) - i2) + this.boxTop - 4, line, true, MainCanvas.faceImages[0], hintX, hintLineY);
                                return;
                            default:
                                return;
                        }
                    case 21:
                    case 40:
                        // The hint uses face image 7 and is not drawn while the player is locked.
                        if (world.player.state != -1) {
                            world.drawDialog((this.x >> 10) - i, (this.y >> 10) - i2, this.hintText, false, MainCanvas.faceImages[7], 0, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Types 10, 17 and 43-48 run updateState, types 21 and 40 run tryPass, and other types do
     * nothing.
     */
    public final void think() {
        switch (this.type) {
            case 10:
            case 17:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                updateState();
                return;
            case 21:
            case 40:
                tryPass();
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds the hint on every call. Once plotStep reaches params[0], the text names stageNames
     * line params[1] + 1; before that it is a fixed text. Engagement starts on overlap but ends
     * only when the player leaves the box widened by 6 on all sides. Only a reached plotStep plus
     * a tap of key 16 moves the world to mapstate 5 with the new stage and entry index, then calls
     * saveGame(0).
     */
    public final void tryPass() {
        if (world.player.plotStep >= this.params[0]) {
            this.hintText = null;
            this.hintText = new StringBuffer().append("\u901a\u5f80\uff1a").append(world.getLine(world.stageNames, this.params[1] + 1)).append(",\u4f60\u73b0\u5728\u53ef\u4ee5\u901a\u8fc7\u4e86\u3002").toString();
        } else {
            this.hintText = null;
            this.hintText = "\u73b0\u5728\u8fd8\u4e0d\u80fd\u901a\u8fc7,\u4f60\u9700\u8981\u5b8c\u6210\u4efb\u52a1\u3002";
        }
        if (world.player.state != -1) {
            if (this.triggered) {
                if (world.player.plotStep >= this.params[0] && world.isKeyTapped(16)) {
                    world.clearKeys();
                    world.mapstate = 5;
                    world.stage = this.params[1];
                    world.player.entryIndex = this.params[2];
                    world.saveGame(0);
                    return;
                } else if (!overlapsBox((world.player.tileX + world.player.boxLeft) - 6, (world.player.tileY + world.player.boxTop) - 6, world.player.tileX + world.player.boxRight + 6, (world.player.tileY + world.player.boxBottom) + 6)) {
                    this.triggered = false;
                    return;
                } else {
                    return;
                }
            } else if (overlaps(world.player)) {
                // Engaging also hides the map and message overlays.
                world.showMap = false;
                world.showMessage = false;
                this.triggered = true;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Mode 0 runs in two phases, split by player state. While the player is unlocked, overlapping
     * the object at exactly step params[0] + loadCount locks the player, steers it beside the
     * object and links the object by spawnIndex. While the player is locked, only the linked
     * object acts: it appears when the player is near, plays frame 0, and waits on frame 1 for
     * taps that count params[0] up to params[1]. On frame 2 it sets plotStep, saves and gives
     * control back.
     */
    public final void updateState() {
        switch (this.mode) {
            case 0:
                if (world.player.state == -1) {
                    // Every mode 0 object ticks while the player is locked, and this check keeps
                    // all but the linked one idle.
                    if (world.player.linkedSpawnIndex != this.spawnIndex) {
                        return;
                    }
                    if (!this.alive) {
                        // appear once the player comes close along the box's longer axis
                        if (this.boxRight - this.boxLeft > this.boxBottom - this.boxTop) {
                            if (world.player.x < this.x + 36864 && world.player.x > this.x - 36864) {
                                this.alive = true;
                                setFrame(0);
                                return;
                            }
                            return;
                        } else if (world.player.y < this.y + 24576 && world.player.y > this.y - 24576) {
                            this.alive = true;
                            setFrame(0);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // Only the low 24 bits of frameIndex are compared.
                        switch (this.frameIndex & 16777215) {
                            case 0:
                                if (isAnimDone()) {
                                    setFrame(1);
                                    return;
                                }
                                return;
                            case 1:
                                if (this.triggered) {
                                    if (world.isKeyTapped(16)) {
                                        // Each tap of key 16 moves one step, and reaching
                                        // params[1] ends the sequence. Example: a sequence locked
                                        // at step 4 counts to 5 at the lock, then needs three taps
                                        // to reach params[1] = 8.
                                        this.params[0] = this.params[0] + 1;
                                        if (this.params[0] == this.params[1]) {
                                            MainCanvas.task = null;
                                            setFrame(2);
                                            this.triggered = false;
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                } else if ((this.x - world.player.x) >> 10 > -24 && (this.x - world.player.x) >> 10 < 24) {
                                    if ((this.y - world.player.y) >> 10 > -10 || (this.y - world.player.y) >> 10 < 10) {
                                        if (this.params[2] % 2 == 0) {
                                            if (this.params[2] == 2) {
                                                world.player.setState(0, DIR_LEFT);
                                            } else {
                                                world.player.setState(0, DIR_RIGHT);
                                            }
                                        } else {
                                            world.player.setState(0, DIR_UP);
                                        }
                                    }
                                    world.player.state = -1;
                                    this.triggered = true;
                                    world.player.nextDx = 0;
                                    world.player.nextDy = 0;
                                    return;
                                } else {
                                    return;
                                }
                            case 2:
                                if (isAnimDone()) {
                                    world.player.setState(0, world.player.facing);
                                    this.visible = false;
                                    world.showMessage = true;
                                    // plotStep jumps to loadCount + params[1]. At 239 or more the
                                    // world switches to mapstate 18 without saving. Otherwise it
                                    // saves and gives camera focus to the squad if visible, else
                                    // to the player.
                                    world.player.plotStep = TileMap.loadCount + this.params[1];
                                    world.player.savedPlotStep = world.player.plotStep;
                                    if (world.player.savedPlotStep >= 239) {
                                        world.mapstate = 18;
                                        world.scenestate = 0;
                                        return;
                                    }
                                    world.saveGame(0);
                                    if (world.squad.visible) {
                                        world.focus = world.squad;
                                        return;
                                    } else {
                                        world.focus = world.player;
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                } else if (world.player.plotStep == this.params[0] + TileMap.loadCount && overlaps(world.player)) {
                    world.player.state = -1;
                    this.params[0] = this.params[0] + 1;
                    // The steering target is 10 pixels (10240 >> 10) from the object on the
                    // player's side of the larger axis, or 10 pixels right and 6 pixels above or
                    // below for a vertical approach. params[2] stores the side: from the right 2
                    // (later faces left), from the left 0 (faces right), from below 1 (faces up),
                    // from above 2.
                    int i = this.x - world.player.x;
                    if (i < 0) {
                        i = -i;
                    }
                    int i2 = this.y - world.player.y;
                    if (i2 < 0) {
                        i2 = -i2;
                    }
                    if (i > i2) {
                        if (this.x < world.player.x) {
                            world.player.steerToward(this.x + 10240, this.y);
                            this.params[2] = 2;
                        } else {
                            world.player.steerToward(this.x - 10240, this.y);
                            this.params[2] = 0;
                        }
                    } else if (this.y <= world.player.y) {
                        world.player.steerToward(this.x + 10240, this.y + 6144);
                        this.params[2] = 1;
                    } else {
                        world.player.steerToward(this.x + 10240, this.y - 6144);
                        this.params[2] = 2;
                    }
                    // Overlays and camera focus are cleared for the sequence; frame 2 later shows
                    // the message again and sets focus.
                    world.showMessage = false;
                    world.showMap = false;
                    world.focus = null;
                    world.player.linkedSpawnIndex = this.spawnIndex;
                    this.triggered = false;
                    return;
                } else {
                    return;
                }
            case 1:
                if (this.params[1] == 0) {
                    if (overlaps(world.player)) {
                        if (world.isKeyTapped(16) && world.player.state == 0) {
                            this.triggered = true;
                            this.params[1] = 1;
                            this.params[0] = 0;
                            world.player.state = -1;
                            world.showMap = false;
                            world.showMessage = false;
                            world.focus = null;
                            return;
                        }
                        return;
                    }
                    return;
                } else if (this.params[1] == 1) {
                    if (world.player.state == -1) {
                        if (world.isKeyTapped(16)) {
                            // The second tap switches the world to mode 12 with the shop panel,
                            // menu page 4 and option cursor 0, and clears the dialog.
                            world.clearKeys();
                            world.mapstate = 12;
                            MainCanvas.buyMode = true;
                            world.menusel[4] = 0;
                            world.menusel[0] = 8;
                            world.redraw = true;
                            int i3 = 0;
                            // Fills eight shop slots, passing each index as both arguments of
                            // rollShopItem.
                            while (i3 < 8) {
                                world.rollShopItem(i3, i3);
                                i3++;
                            }
                            world.scenestate = 0;
                            world.submenu = 4;
                            this.triggered = false;
                            MainCanvas.task = null;
                        }
                    } else if ((world.player.x - this.x) >> 10 <= this.boxRight + 5 && (world.player.x - this.x) >> 10 >= this.boxLeft - 5 && (world.player.y - this.y) >> 10 >= this.boxTop - 5 && (world.player.y - this.y) >> 10 <= this.boxBottom + 5) {
                    } else {
                        this.params[1] = 0;
                    }
                }
                return;
            default:
                return;
        }
    }
}
