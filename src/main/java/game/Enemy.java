/*
 * Adds type-specific behaviour to world objects. loadFromData prepares an object or refuses to
 * load it, and update stops the player moving into some types. think advances each type's
 * frame-based state machine, and dropItems scatters Equipment near the object. Progress is kept in
 * this object's row of world.world.spawnData: column 5 holds the state reached, and column 7 holds
 * an item count or a frame choice. Timers use System.currentTimeMillis rather than frame counts.
 */
package game;

public final class Enemy extends Sprite2 {

    /**
     * Used only by type 39; it starts true so the first touch triggers at once.
     */
    public boolean ready;
    private long lastSwitchTime;
    /**
     * Starts at zero, so a type 35 object switches frame on its very first think call.
     */
    private long lastThinkTime;

    public Enemy(int l, Animation a) {
        super(l, a);
        this.ready = true;
    }

    /**
     * Returns false to keep the object out of the world. Types 36 and 37 take the loaded x as the
     * centre of their patrol and start with a step of 3072, which is 3 whole units after the shift
     * by 10 used in think.
     */
    public final boolean loadFromData(byte[] worldData) {
        switch (type) {
            case 36:
            case 37:
                super.loadFromData(worldData);
                anchorX = x;
                nextDx = 3072;
                break;
            case 38:
                // Column 5 is 2 once think has finished the first hit chain and hidden the object,
                // so such an object is not loaded again.
                if (world.world.spawnData[spawnIndex][5] == 2) {
                    return false;
                }
                super.loadFromData(worldData);
                break;
            default:
                super.loadFromData(worldData);
                break;
        }
        return true;
    }

    public final void update() {
        super.update();
        if (type == 38 || type == 18 || type == 20) { // the player may not move into these
            // Tests the player's box moved by its pending step in whole units. On overlap both
            // axes are cancelled, so the player cannot slide along this object either.
            if (overlapsBox(world.player.tileX + world.player.boxLeft + (world.player.nextDx >> 10), world.player.tileY + world.player.boxTop + (world.player.nextDy >> 10), world.player.tileX + world.player.boxRight + (world.player.nextDx >> 10), world.player.tileY + world.player.boxBottom + (world.player.nextDy >> 10))) {
                world.player.nextDx = 0;
                world.player.nextDy = 0;
            }
        }
    }

    public final void think() {
        switch (type) {
            case 18:
                switch (frameIndex) {
                    case 0:
                        if (world.player.canHit(this)) {
                            world.world.spawnData[spawnIndex][5] = 1;
                            setFrame(1);
                            dropItems();
                        }
                        break;
                }
            break;
            case 20:
            case 38:
                // Types 20 and 38 need two hits per chain, through frames 0 to 2 or frames 3 to 5.
                // After the second hit the last frame plays out, then the object hides and column
                // 5 stores 2 or 5.
                switch (frameIndex) {
                    case 0:
                        if (world.player.canHit(this)) {
                            setFrame(1);
                        }
                        break;
                    case 1:
                        if (world.player.canHit(this)) {
                            setFrame(2);
                            if (type == 20) {
                                int action = world.world.spawnData[spawnIndex][10];
                                // An action of 1 forces column 7 to 1, so dropItems rolls exactly
                                // one item.
                                if (action == 1) {
                                    world.world.spawnData[spawnIndex][7] = 1;
                                    dropItems();
                                }
                            }
                        }
                        break;
                    case 2:
                        if (isAnimDone()) {
                            hide();
                            world.world.spawnData[spawnIndex][5] = 2;
                        }
                        break;
                    case 3:
                        if (world.player.canHit(this)) {
                            setFrame(4);
                        }
                        break;
                    case 4:
                        if (world.player.canHit(this)) {
                            setFrame(5);
                        }
                        break;
                    case 5:
                        if (isAnimDone()) {
                            hide();
                            world.world.spawnData[spawnIndex][5] = 5;
                        }
                        break;
                }
                break;
            case 35:
                long currentTime = System.currentTimeMillis();
                // Every 2000 ms, frames 0 to 2 switch to frame 3, and frame 3 returns to the frame
                // held in column 7, staying on 3 for any value other than 0, 1 or 2.
                if ((currentTime - lastThinkTime) > 2000) {
                    switch (frameIndex) {
                        case 0:
                            setFrame(3);
                            break;
                        case 1:
                            setFrame(3);
                            break;
                        case 2:
                            setFrame(3);
                            break;
                        case 3:
                            int newFrame = world.world.spawnData[spawnIndex][7];
                            switch (newFrame) {
                                case 0:
                                    setFrame(0);
                                    break;
                                case 1:
                                    setFrame(1);
                                    break;
                                case 2:
                                    setFrame(2);
                                    break;
                            }
                    }
                    lastThinkTime = currentTime;
                }

                switch (frameIndex) {
                    case 0:
                    case 1:
                    case 2:
                        if (this.overlaps(world.player)) {
                            // Dealt on every think call while overlapping. A maxHp of 100 gives 20
                            // per call, and a maxHp below 5 gives 0.
                            int dmg = world.player.maxHp / 5;
                            world.player.takeDamage(dmg, 0);
                        }
                        break;
                }
                break;
            case 36:
            case 37:
                if (frameIndex == 0) {
                    // In frame 0 the object reverses once it is beyond 60 whole units either side
                    // of the anchor. In other frames it waits until x drops below the anchor, then
                    // returns to frame 0 and reverses.
                    if (((x - anchorX) >> 10) > 60 || ((x - anchorX) >> 10) < -60) {
                        nextDx = -nextDx;
                    }
                } else {
                    if (x < anchorX) {
                        setFrame(0);
                        nextDx = -nextDx;
                    }
                }
                break;
            case 39:
                currentTime = System.currentTimeMillis();
                // Once triggered, the object rearms after 10 seconds by showing frame 1. Touching
                // it while armed shows frame 0, refills hp and mp, and spawns an actor.
                if (!ready && (currentTime - lastSwitchTime) > (10 * 1000)) {
                    setFrame(1);
                    ready = true;
                    lastSwitchTime = currentTime;
                }
                if (overlaps(world.player) && ready) {
                    setFrame(0);
                    ready = false;
                    world.player.hp = world.player.maxHp;
                    world.player.mp = world.player.maxMp;
                    this.world.spawnActor(1, 0x20);
                    lastSwitchTime = System.currentTimeMillis();
                }
                break;
        }
    }

    public final void dropItems() {
        int offX = -8;
        int offY = -8;
        // Drops start at the player's position mirrored through this object. For example, x at 100
        // units, the player at 90 and tileX 90 give dropX 110, so each item steps on by 2 to 7
        // units. On the other side each step is -8 to -3.
        int dropX = ((x * 2) - world.player.x) >> 10;
        int dropY = ((y * 2) - world.player.y) >> 10;
        if (dropX > world.player.tileX) {
            offX = 2;
        }
        if (dropY > world.player.tileY) {
            offY = 2;
        }
        for (int i = 0; i < world.world.spawnData[spawnIndex][7]; i++) {
            Equipment eq = (Equipment) world.world.findFreeSprite(2);
            // When no free sprite is found, that item is skipped and the drop point does not move.
            if (eq != null) {
                eq.rollRandom(-world.player.level, false, dropX, dropY, world.world.spawnData[spawnIndex][9], world.world.spawnData[spawnIndex][8]);
                dropX += offX + GameMIDlet.randomInt(6);
                dropY += offY + GameMIDlet.randomInt(6);
            }
        }
    }
}
