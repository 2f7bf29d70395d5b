package game;

public final class Spawner {

    /**
     * Spawn records carry a 4-byte header, so the spawn mode sits at byte 26.
     */
    public static int HEADER_SIZE = 4;
    public Enemy2[] slots;
    public int count;
    public int state;
    public int index;
    public MainCanvas game;
    public byte spawned;

    public Spawner(MainCanvas game) {
        this.slots = new Enemy2[5];
        this.game = game;
    }

    /**
     * Whatever the mode, the spawner ends in state 2. Only mode 1 places enemies.
     */
    public final void load(int index) {
        this.index = index;
        byte[] data = this.game.world.tileInfo[this.index];
        switch (data[HEADER_SIZE + 22]) {
            case 1:
                spawnFromData(data);
                break;
        }

        state = 2;
    }

    public final void spawnFromData(byte[] data) {

        // Record layout: signed 16-bit little-endian left at 6, top at 8 and right at 10. Then
        // enemy id, count, base level and palette at bytes 22 to 25.
        int left = GameMIDlet.bytesToSignedInt(data, 6, 2);
        int right = GameMIDlet.bytesToSignedInt(data, 10, 2);
        int top = GameMIDlet.bytesToSignedInt(data, 8, 2);

        if (game.frameCount % 5 < 1) {
            GameMIDlet.random.setSeed(System.currentTimeMillis());
        }
        int enemyId = data[22];
        count = data[23];
        int ySpacing = 32;
        int baseLevel = data[24];

        int palette = data[25];

        spawned = 0;

        // enemies are placed in rows of 24 pixel wide cells with a small random jitter
        int columns = (right - left) / 24;
        // Rounds up: count 7 with 3 cells per row gives 3 rows.
        int rows = (count + columns - 1) / columns;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns && spawned < count; x++) {
                // Jitter is -4..+3 on each axis. A failed spawn is not counted, so fewer than
                // count enemies may be placed, and count then drops to those placed.
                if (spawn(baseLevel, enemyId, (left + (x * 24)) - 4 + GameMIDlet.randomInt(8), top + (y * ySpacing) - 4 + GameMIDlet.randomInt(8), palette)) {
                    spawned++;
                }
            }
        }
        count = spawned;
    }

    public final void updateState() {
        if (count == 0) {
            state = 0;
        } else {
            state = 1;
        }
    }

    /**
     * Enemies far from the player are hidden and dropped. The spawner returns to state 0 once
     * count reaches zero.
     */
    public final void update() {
        if (state == 1) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && slots[i].isFarFromPlayer()) {
                    slots[i].visible = false;
                    slots[i] = null;
                    count--;
                }
            }
            updateState();
        }
    }

    public final void reset() { // empty all slots
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        count = 0;
        state = 0;
    }

    public final void release() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        slots = null;
    }

    /**
     * Takes the first free slot, so at most five enemies are alive per spawner. Returns false when
     * all slots are full or allocation fails, leaving the slot empty.
     */
    public final boolean spawn(int baseLevel, int id, int x, int y, int palette) {
        int i = 0;
        while (i < slots.length && slots[i] != null) {
            i++;
        }
        if (i < slots.length) {
            slots[i] = (Enemy2) game.world.findFreeSprite(id);
            if (slots[i] != null) {
                slots[i].spawn(x, y, palette, baseLevel);
                slots[i].spawnIndex = i;
                return true;
            }
        }
        return false;
    }
}
