/*
 * Holds one loaded map and the static pools its objects are drawn from. load reads a scene chunk
 * into per-cell lists of object ids and trigger ids. updateCell then fills activeSprites for a
 * cell, moveToCell swaps objects and stops triggers when the position crosses into another cell,
 * and updateSpawns starts or stops a Spawner for each trigger as a sprite enters or leaves its
 * box. During play no sprites are created here: loadSprite and findFreeSprite reuse invisible
 * members of banks built by loadSpriteBank, and visible marks a member as taken. release drops the
 * map data, and a deep release also drops the stage pools that initStage builds.
 */
package game;

import java.io.InputStream;

public final class TileMap
{
	public static TileMap2 tileLayer;
	
	public static Animation[] spriteTypes = new Animation[54];
	
	/**
	 * Pools of reusable sprites, one bank per type id; a member counts as in use while visible.
	 */
	public static Sprite2[][] m_asaAnimSets = new Sprite2[54][];
	
	/**
	 * Sprite now standing for each object id, sized by load to the number of object records; null
	 * while the object is not shown.
	 */
	public static Sprite2[] activeSprites;
	
	/**
	 * Queue of object ids entering a cell in moveToCell; its 40 entries bound how many can enter
	 * in one crossing.
	 */
	private static byte[] scratch = new byte[40];
	
	/**
	 * Six Spawners shared by all triggers; setSlot hands them out by trigger id.
	 */
	public static Spawner[] effects = new Spawner[6];
	
	public static int loadCount;
	
	static String storyText;
	
	/**
	 * One record per trigger id; bytes 14 to 21 hold its box as four signed two-byte values: left,
	 * top, right, bottom.
	 */
	public byte[][] tileInfo;
	
	/**
	 * Per trigger: -1 while no Spawner runs it, 0 once setSlot has started one.
	 */
	public byte[] tileState;
	
	/**
	 * One record per object id; byte 0 is the sprite type whose bank supplies it, and the whole
	 * record goes to loadFromData.
	 */
	public byte[][] spawnData;
	
	private int tileWidth;
	
	private int tileHeight;
	
	/**
	 * Trigger ids per cell, ascending for the merge in moveToCell; null when a cell has none.
	 */
	public byte[][] cellSpawns;
	
	/**
	 * Object ids per cell, ascending; after load no entry is null, though one may be empty.
	 */
	public byte[][] cellObjects;
	
	private int cellCount;
	
	public int currentCell;
	
	private int nameLength;
	
	/**
	 * Object ids that updateCell loads whatever the cell.
	 */
	public byte[] persistentIds;
	
	/**
	 * Loading step s loads animations levelStarts[s-5] up to but not including levelStarts[s-4], so
	 * the step must be 5 to 8. For example, step 6 loads 10 to 24.
	 */
	static int[] levelStarts = { 0, 10, 25, 40, 54 };
	
	private TileMap()
	{
		
	}
	
	public final void updateCell(int playerX, int playerY)
	{
		// Cells are numbered row by row: a 240-wide layer with 120-wide cells has 2 per row, so a
		// point at (130, 200) with 160-high cells is row 1, column 1, cell 3.
		int tileCount = tileLayer.getWidth() / tileWidth;
		int cell = playerY / tileHeight * tileCount + playerX / tileWidth;
		
		// Every pooled sprite is freed by visibility alone, so each bank starts empty before the
		// loads below take members.
		for (int i = 0; i < m_asaAnimSets.length; i++)
		{
			if (m_asaAnimSets[i] != null)
			{
				for (int j = 0; j < m_asaAnimSets[i].length; j++)
				{
					m_asaAnimSets[i][j].visible = false;
				}
			}
		}
		
		for (int i = 0; i < persistentIds.length; i++)
		{
			byte id = persistentIds[i];
			activeSprites[id] = loadSprite(id);
		}
		
		for (int j = 0; j < cellObjects[cell].length; j++)
		{
			byte sid = cellObjects[cell][j];
			activeSprites[sid] = loadSprite(sid);
		}
		
		currentCell = cell;
	}
	
	/**
	 * Returns true only on the call where the sprite first enters the box and a Spawner starts;
	 * while the trigger is active the method stays quiet until the sprite leaves, which stops it.
	 */
	public final boolean refreshObject(byte id, Sprite2 sprite)
	{
		int objLeft = GameMIDlet.bytesToSignedInt(tileInfo[id], 14, 2);
		int objTop = GameMIDlet.bytesToSignedInt(tileInfo[id], 16, 2);
		int objRight = GameMIDlet.bytesToSignedInt(tileInfo[id], 18, 2);
		int objBottom = GameMIDlet.bytesToSignedInt(tileInfo[id], 20, 2);
		
		if (tileState[id] >= 0)
		{
			if (!sprite.overlapsBox(objLeft, objTop, objRight, objBottom))
			{
				setSlot(id, false);
			}
			return false;
		}
		else if (sprite.overlapsBox(objLeft, objTop, objRight, objBottom))
		{
			setSlot(id, true);
			return true;
		}
		
		return false;
	}
	
	public final void updateSpawns(Sprite2 sprite)
	{
		// A cell without triggers has a null list.
		if (cellSpawns[currentCell] == null)
		{
			return;
		}
		
		for (int i = 0; i < cellSpawns[currentCell].length; i++)
		{
			refreshObject(cellSpawns[currentCell][i], sprite);
		}
	}
	
	public final void moveToCell(int px, int py)
	{
		int cell = py / tileHeight * (tileLayer.getWidth() / tileWidth) + px / tileWidth;
		
		if (cell == currentCell)
		{
			return;
		}
		
		int spawnCount = 0;
		int i = 0;
		int j = 0;
		
		// Both object lists are sorted; merge them to find objects leaving and entering
		while (i < cellObjects[currentCell].length && j < cellObjects[cell].length)
		{
			// Example: old [2, 5, 7], new [5, 9]: 2 < 5 hides 2; 5 matches and stays; 7 < 9 hides
			// 7; the tail below queues 9. Ids compare as signed bytes and index activeSprites, so
			// the lists must hold only 0 to 127.
			byte oldId = cellObjects[currentCell][i];
			byte newId = cellObjects[cell][j];
			
			if (oldId < newId)
			{
				if (activeSprites[oldId] != null)
				{
					activeSprites[oldId].hide();
					activeSprites[oldId] = null;
				}
				i++;
			}
			else if (oldId > newId)
			{
				scratch[spawnCount++] = cellObjects[cell][j++];
			}
			else
			{
				i++;
				j++;
				// An object present in both cells keeps its sprite; if that sprite has hidden
				// itself, it is only forgotten, not reloaded.
				if (activeSprites[oldId] != null && !activeSprites[oldId].visible)
				{
					activeSprites[oldId] = null;
				}
			}
		}
		
		while (i < cellObjects[currentCell].length)
		{
			if (activeSprites[cellObjects[currentCell][i]] != null)
			{
				activeSprites[cellObjects[currentCell][i]].hide();
				activeSprites[cellObjects[currentCell][i]] = null;
			}
			i++;
		}
		while (j < cellObjects[cell].length)
		{
			if (cellObjects[cell][j] != 0)
			{
				scratch[spawnCount++] = cellObjects[cell][j];
			}
			j++;
		}
		
		for (int s = 0; s < spawnCount; s++)
		{
			byte spawnId = scratch[s];
			activeSprites[spawnId] = loadSprite(spawnId);
		}
		
		int oldSpawns = cellSpawns[currentCell] != null ? cellSpawns[currentCell].length : 0;
		int newSpawns = cellSpawns[cell] != null ? cellSpawns[cell].length : 0;
		i = 0;
		j = 0;
		spawnCount = 0;
		
		// Triggers use the same merge, but only the ones that leave act: setSlot stops their
		// Spawner, while triggers that enter wait until refreshObject sees an overlap.
		while (i < oldSpawns && j < newSpawns)
		{
			byte oldId = cellSpawns[currentCell][i];
			byte newId = cellSpawns[cell][j];
			
			if (oldId < newId)
			{
				setSlot(oldId, false);
				i++;
			}
			else if (oldId > newId)
			{
				j++;
			}
			else
			{
				i++;
				j++;
			}
		}
		
		while (i < oldSpawns)
		{
			setSlot(cellSpawns[currentCell][i], false);
			i++;
		}
		
		currentCell = cell;
	}
	
	/**
	 * Takes the first invisible member of the bank for the object's type, but object 0 always
	 * takes the first member whatever its state. Returns null when the bank is full or
	 * loadFromData refuses the record, which leaves the member invisible. The bank must already
	 * exist.
	 */
	public final Sprite2 loadSprite(int objectId)
	{
		byte objType = spawnData[objectId][0];
		for (int s = 0; s < m_asaAnimSets[objType].length; s++)
		{
			Sprite2 candidate = m_asaAnimSets[objType][s];
			if (objectId == 0 || !candidate.visible)
			{
				candidate.spawnIndex = objectId;
				if (!candidate.loadFromData(spawnData[objectId]))
				{
					return null;
				}
				candidate.visible = true;
				return candidate;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first invisible member without marking it; the caller must set visible to keep
	 * it.
	 */
	public final Sprite2 findFreeSprite(int type)
	{
		for (int s = 0; s < m_asaAnimSets[type].length; s++)
		{
			Sprite2 candidate = m_asaAnimSets[type][s];
			if (!candidate.visible)
			{
				return candidate;
			}
		}
		return null;
	}
	
	/**
	 * Activating prefers a Spawner in state 1 with this id, even when a free state-0 one came
	 * first; otherwise it takes the first in state 0. With neither, tileState stays -1 and
	 * refreshObject retries on the next overlap. Deactivating acts only on this id's Spawner in
	 * state 2; if there is none, tileState stays 0 and refreshObject keeps asking while the sprite
	 * is outside.
	 */
	public final void setSlot(int objectId, boolean activate)
	{
		int si = -1;
		if (activate)
		{
			for (int i = 0; i < 6; i++)
			{
				if (effects[i].state == 1 && effects[i].index == objectId)
				{
					si = i;
					break;
				}
				if (effects[i].state == 0 && si < 0)
				{
					si = i;
				}
			}
			if (si >= 0)
			{
				effects[si].load(objectId);
				tileState[objectId] = 0;
			}
		}
		else
		{
			for (int i = 0; i < 6; i++)
			{
				if (effects[i].index == objectId && effects[i].state == 2)
				{
					si = i;
					break;
				}
			}
			if (si >= 0)
			{
				effects[si].updateState();
				tileState[objectId] = -1;
			}
		}
	}
	
	/**
	 * A shallow release drops this map's tables and resets the Spawners for the next load. A deep
	 * release also drops the tile layer and every static pool, so initStage must run again from
	 * step 5 before any load.
	 */
	public final void release(boolean deep)
	{
		tileLayer.release(deep);
		
		for (int i = 0; i < activeSprites.length; i++)
		{
			activeSprites[i] = null;
		}
		activeSprites = null;
		
		for (int i = 12; i < m_asaAnimSets.length; i++)
		{
			// Stops at the first of the banks that are kept
			if (i == 14 || i == 16 || i == 32 || i == 13)
			{
				break;
			}
			
			if (m_asaAnimSets[i] != null)
			{
				for (int j = 0; j < m_asaAnimSets[i].length; j++)
				{
					m_asaAnimSets[i][j] = null;
				}
			}
			m_asaAnimSets[i] = null;
		}
		
		for (int i = 0; i < cellObjects.length; i++)
		{
			cellObjects[i] = null;
		}
		cellObjects = null;
		
		for (int i = 0; i < spawnData.length; i++)
		{
			spawnData[i] = null;
		}
		spawnData = null;
		
		for (int i = 0; i < tileInfo.length; i++)
		{
			tileInfo[i] = null;
		}
		tileInfo = null;
		
		if (deep)
		{
			tileLayer = null;
			
			for (int i = 0; i < effects.length; i++)
			{
				effects[i].release();
			}
			effects = null;
			
			for (int i = 0; i < Animation.sprites.length; i++)
			{
				if (Animation.sprites[i] != null)
				{
					Animation.sprites[i].release();
					Animation.sprites[i] = null;
				}
			}
			Animation.sprites = null;
			
			for (int i = 0; i < spriteTypes.length; i++)
			{
				if (spriteTypes[i] != null)
				{
					spriteTypes[i].release();
					spriteTypes[i] = null;
				}
			}
			spriteTypes = null;
			
			for (int i = 0; i < m_asaAnimSets.length; i++)
			{
				if (m_asaAnimSets[i] != null)
				{
					for (int j = 0; j < m_asaAnimSets[i].length; j++)
					{
						if (m_asaAnimSets[i][j] != null)
						{
							m_asaAnimSets[i][j].reset();
							m_asaAnimSets[i][j] = null;
						}
					}
					m_asaAnimSets[i] = null;
				}
			}
			m_asaAnimSets = null;
			
			scratch = null;
		}
		else
		{
			for (int i = 0; i < effects.length; i++)
			{
				effects[i].reset();
			}
		}
	}
	
	/**
	 * Replaces the whole bank for typeId, dropping members of an older bank without reset.
	 * spriteTypes[typeId] must be loaded first, which load does through ensureLoaded.
	 */
	public static final void loadSpriteBank(MainCanvas context, int typeId, int count)
	{
		if (m_asaAnimSets[typeId] != null)
		{
			m_asaAnimSets[typeId] = null;
		}
		m_asaAnimSets[typeId] = new Sprite2[count];
		
		for (int s = 0; s < count; s++)
		{
			m_asaAnimSets[typeId][s] = context.createSprite(typeId, spriteTypes[typeId]);
		}
	}
	
	/**
	 * Step 8 builds banks from animations 0 to 32, which only steps 5 to 7 load. Step 7 has no
	 * case, but it still loads animations 25 to 39.
	 */
	public static final void initStage(MainCanvas context)
	{
		switch (context.scenestate)
		{
		case 5:
			// A deep release drops these tables, so each load makes them anew.
			effects = new Spawner[6];
			spriteTypes = new Animation[54];
			m_asaAnimSets = new Sprite2[54][];
			Animation.sprites = new Entity[25];
			scratch = new byte[40];
			for (int i = 0; i < 6; i++)
			{
				effects[i] = new Spawner(context);
			}
			storyText = context.loadText(0, "/res/story.bin");
			break;
		case 6:
			for (int i = 0; i < 8; i++)
			{
				// Face images come from entries 20 to 27 of the sprite resource.
				MainCanvas.faceImages[i] = MainCanvas.loadImage(i + 20, "/res/sptpng.bin");
			}
			MainCanvas.loadSounds();
			break;
		case 8:
			loadSpriteBank(context, 1, 24);
			loadSpriteBank(context, 2, 8);
			loadSpriteBank(context, 0, 1);
			loadSpriteBank(context, 14, 5);
			loadSpriteBank(context, 13, 10);
			loadSpriteBank(context, 11, 10);
			loadSpriteBank(context, 16, 5);
			loadSpriteBank(context, 32, 1);
			
			// The layer is the screen size less 8 pixels of height, and its size later sets the
			// cell grid in load.
			tileLayer = new TileMap2(MainCanvas.w, MainCanvas.h - 8);
			tileLayer.loadTiles(1);
			break;
		default:
			break;
		}
		
		for (int i = levelStarts[context.scenestate - 5]; i < levelStarts[context.scenestate - 4]; i++)
		{
			spriteTypes[i] = Animation.loadAnimation(i);
		}
		
		return;
	}
	
	public static final void ensureLoaded(int index)
	{
		// Only a missing entry is loaded, so repeated map loads reuse an animation already
		// present.
		if (spriteTypes[index] == null)
		{
			spriteTypes[index] = Animation.loadAnimation(index);
		}
	}
	
	/**
	 * Reads must follow the chunk's byte layout exactly. Any exception prints a stack trace and
	 * returns null. tileLayer must already exist, which stage 8 of initStage ensures.
	 */
	public static final TileMap load(MainCanvas context, int map)
	{
		TileMap tm = new TileMap();
		
		try
		{
			InputStream in = GameMIDlet.openResourceChunk("/res/scene.bin", map);
			
			tm.tileWidth = GameMIDlet.readShort(in);
			tm.tileHeight = GameMIDlet.readShort(in);
			
			byte hasThirdLayer = (byte)GameMIDlet.readByte(in);
			int thirdLayerWidth = 0;
			int thirdLayerHeight = 0;
			// A flag of 2 adds two size bytes that are read only to keep the stream in step.
			if (hasThirdLayer == 2)
			{
				thirdLayerWidth = GameMIDlet.readByte(in);
				thirdLayerHeight = GameMIDlet.readByte(in);
			}
			
			// A byte in the format that this code skips.
			GameMIDlet.readByte(in);
			
			byte effectBackground = (byte)GameMIDlet.readByte(in);
			
			tileLayer.loadMap(effectBackground);
			
			int typeGroups = in.read();
			// Each group names a sprite type, a skipped byte and a member count; that type's bank
			// is rebuilt with that many sprites.
			for (int g = 0; g < typeGroups; g++)
			{
				byte typeId = GameMIDlet.readByte(in);
				ensureLoaded(typeId);
				GameMIDlet.readByte(in);
				int typeCount = GameMIDlet.readByte(in);
				loadSpriteBank(context, typeId, typeCount);
			}
			
			byte tileTypes = (byte)GameMIDlet.readByte(in);
			
			tm.tileInfo = new byte[tileTypes][];
			tm.tileState = new byte[tileTypes];
			
			for (int t = 0; t < tileTypes; t++)
			{
				int len = GameMIDlet.readByte(in);
				// Records store their length less 22, so a stored 10 gives a 32-byte record whose
				// bytes 14 to 21 are the trigger box.
				len += 22;
				tm.tileInfo[t] = new byte[len];
				in.read(tm.tileInfo[t]);
				tm.tileState[t] = -1;
			}
			
			int tileDefCount = in.read();
			
			tm.spawnData = new byte[tileDefCount][];
			
			// activeSprites is indexed by object id, so it gets one slot per object record.
			activeSprites = new Sprite2[tileDefCount];
			
			for (int d = 0; d < tileDefCount; d++)
			{
				int len = GameMIDlet.readByte(in);
				// Object records likewise store their length less 7.
				len += 7;
				tm.spawnData[d] = new byte[len];
				in.read(tm.spawnData[d]);
			}
			
			// The cell grid covers the tile layer: a 480 by 320 layer with 240 by 160 cells has 4
			// cells, and each per-cell table below has that many entries.
			int screenCols = tileLayer.getWidth() / tm.tileWidth;
			int screenRows = tileLayer.getHeight() / tm.tileHeight;
			tm.cellCount = screenCols * screenRows;
			
			tm.cellSpawns = new byte[tm.cellCount][];
			
			for (int c = 0; c < tm.cellCount; c++)
			{
				byte spawnInfoLen = (byte)GameMIDlet.readByte(in);
				// A length of zero leaves the cell's trigger list null, which updateSpawns and
				// moveToCell check for.
				if (spawnInfoLen > 0)
				{
					tm.cellSpawns[c] = new byte[spawnInfoLen];
					in.read(tm.cellSpawns[c]);
				}
			}
			
			tm.nameLength = GameMIDlet.readByte(in);
			tm.persistentIds = new byte[tm.nameLength];
			in.read(tm.persistentIds);
			
			tm.cellObjects = new byte[tm.cellCount][];
			
			for (int c = 0; c < tm.cellCount; c++)
			{
				// Unlike trigger lists, every cell gets an object array, empty when the count is
				// 0.
				int objectCount = in.read();
				tm.cellObjects[c] = new byte[objectCount];
				in.read(tm.cellObjects[c]);
			}
			
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		loadCount = 0;
		
		return tm;
	}
}
