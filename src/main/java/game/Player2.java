/*
 * Runs the player unit: its stats, saved state, per-tick movement and input, skills and equipment.
 * eqs holds 16 Equipment sprites. Slots 0 to 7 feed sumUnitStat and updateStats, and slots 8 to 15
 * hold spare items. Each tick think handles death, clears pickups, counts down a summon, advances
 * the state machine and reads keys into nextDx/nextDy. update then applies that motion with
 * direction blocking. updateStats rebuilds the stats array from worn equipment and set bonuses,
 * and ends with updateAttackStats. Skill cost, power and duration come from SKILL_TABLE and an
 * effective level.
 */
package game;

import javax.microedition.lcdui.Graphics;

/*
 * 玩家
 */
public final class Player2 extends Unit {

	/**
	 * Each construction replaces world.shopItems. Worn slots 0 to 7 take positions from
	 * submenuPositionTable rows 0 to 7. Bag slots 8 to 15 form a 4-by-2 grid from row 8, so slot
	 * 13 sits at column 1, row 1. Both are shifted right by 58 and centred vertically by (h - 205)
	 * / 2.
	 */
	public Player2(int actors, Animation anim) {
		super(actors, anim);
		this.stats = new int[33];
		this.eqs = new Equipment[16];
		Sprite2.world.shopItems = new Equipment[12];
		this.cursor = (Equipment) Sprite2.world.createSprite(2, TileMap.spriteTypes[2]);
		for (int i=0; i<16; i++)
			this.eqs[i] = (Equipment) Sprite2.world.createSprite(2, TileMap.spriteTypes[2]);
		for (int i=0; i<8; i++) {
			Sprite2.world.shopItems[i] = (Equipment) Sprite2.world.createSprite(2, TileMap.spriteTypes[2]);
			// Positions are fixed point with 10 fraction bits. Cells are 24 pixels in rows of 4,
			// and +12 centres the item, so i = 5 sits at column 1, row 1. Entries 8 to 11 of
			// shopItems stay null here.
			Sprite2.world.shopItems[i].x = (MainCanvas.submenuPositionTable[9][0] + 24 * (i % 4) + 12) << 10;
			Sprite2.world.shopItems[i].y = (MainCanvas.submenuPositionTable[9][1] + 24 * (i / 4) + 12 + 1) << 10;
		}
		for (int i=0; i<8; i++) {
			this.eqs[i].x = (MainCanvas.submenuPositionTable[i][0] + 12 + 58) << 10;
			this.eqs[i].y = (MainCanvas.submenuPositionTable[i][1] + 12 + 1 + ((MainCanvas.h - 205) / 2)) << 10;
		}
		for (int i=8; i<16; i++) {
			this.eqs[i].x = (MainCanvas.submenuPositionTable[8][0] + 24 * ((i - 8) % 4) + 12 + 58) << 10;
			this.eqs[i].y = (MainCanvas.submenuPositionTable[8][1] + 24 * ((i - 8) / 4) + 12 + 1 + ((MainCanvas.h - 205) / 2)) << 10;
		}
		this.skillLevels = new byte[9];
		this.pickups = new Enemy2[9];
	}

	/*
	 * 读取数据
	 * 
	 * data	RMS数据
	 */
	public final void load(byte[] data) {
		// Layout shared with saveState: 0 level, 1-3 exp, 4-12 skillLevels, 13-16 stats 10-13, 17-19
		// items[0], 20-21 items[1] and [2], 22-27 speed, attack and defense, 28 map direction,
		// 29-32 hp and mp, then 16 records of 5 bytes ending at 112.
		level = GameMIDlet.bytesToInt(data, 0, 1);
		// The exp span of a level runs from 20*(level-1)^2 to 20*level^2. Level 3 spans 80 to 180.
		expNext = 20 * level * level;
		expFloor = 20 * (level - 1) * (level - 1);
		exp = GameMIDlet.bytesToInt(data, 1, 3);
		for (int i=0; i<9; i++)
			this.skillLevels[i] = data[4 + i];
		// Loading always selects attackType 6.
		attackType = 6;
		for (int i=10; i<14; i++) {
			stats[i] = GameMIDlet.bytesToInt(data, 13 + (i - 10), 1);
		}
		this.items[0] = GameMIDlet.bytesToInt(data, 17, 3);
		this.items[1] = data[20];
		this.items[2] = data[21];
		// plotStep starts from the saved value. saveState writes savedPlotStep, not plotStep.
		this.savedPlotStep = GameMIDlet.bytesToInt(data, 22, 2);
		plotStep = savedPlotStep;
		this.statPoints = GameMIDlet.bytesToInt(data, 24, 2);
		this.skillPoints = GameMIDlet.bytesToInt(data, 26, 2);
		Sprite2.world.stage = data[28];
		this.entryIndex = 0;
		hp = GameMIDlet.bytesToInt(data, 29, 2);
		this.mp = GameMIDlet.bytesToInt(data, 31, 2);
		int _offset = 33;
		for (int i=0; i<16; i++) {
			this.eqs[i].readFrom(data, _offset);
			_offset += 5;
		}
		// Passing false keeps the loaded hp and mp instead of refilling them.
		updateStats(false);
		setState(0, DIR_RIGHT);
		visual.setFrame(0);
		visual.setPalette(0);
		Sprite2.world.focus = this;
		// 随从
		Sprite2.world.squad.hide();
		// With item at -1, skill cycling skips attackType 1 until onPickup sets item.
		this.item = -1;
	}

	/*
	 * 保存数据
	 */
	public final byte[] saveState() {
		// The record has 114 bytes, and byte 113 holds the sound flag. Multi-byte values are
		// written low byte first, so exp 1000 becomes E8 03 00.
		byte[] data = new byte[114]; // 数据
		data[0] = (byte) level;
		System.out.print("save RMS _grade:" + maxHp);
		for (int i=0; i<3; i++)
			data[i + 1] = (byte) (exp >> (i * 8));
		for (int i=0; i<9; i++)
			data[4 + i] = this.skillLevels[i];
		for (int i=0; i<4; i++)
			data[13 + i] = (byte) stats[10 + i];
		for (int i=0; i<3; i++)
			data[17 + i] = (byte) (this.items[0] >> (i * 8));
		data[20] = (byte) this.items[1];
		data[21] = (byte) this.items[2];
		for (int i=0; i<2; i++)
			data[i + 22] = (byte) (savedPlotStep >> (i * 8));
		for (int i=0; i<2; i++)
			data[i + 24] = (byte) (statPoints >> (i * 8));
		for (int i=0; i<2; i++)
			data[i + 26] = (byte) (skillPoints >> (i * 8));
		data[28] = (byte) Sprite2.world.stage;
		// A dead player is saved with full hp, and this also changes the live hp.
		if (hp <= 0) {
			System.out.print("save RMS HP:" + maxHp);
			hp = maxHp;
		}
		for (int i=0; i<2; i++)
			data[i + 29] = (byte) (hp >> (i * 8));
		for (int i=0; i<2; i++)
			data[i + 31] = (byte) (mp >> (i * 8));
		int _offset = 33;
		for (int i=0; i<16; i++) {
			this.eqs[i].writeTo(data, _offset);
			_offset += 5;
		}
		data[113] = MainCanvas.sound ? (byte) 1 : (byte) 0;
		return data;
	}

	public final byte[] saveUnitStates() {
		// The record is 1 level byte plus eight 5-byte records, one for each worn slot (41 bytes).
		byte[] _record = new byte[41]; // 数据
		_record[0] = (byte) level;
		int _offset = 1;
		for (int i=0; i<8; i++) {
			this.eqs[i].writeTo(_record, _offset);
			_offset += 5;
		}
		return _record;
	}

	/*
	 * 重算攻击属性
	 */
	public final void updateAttackStats() {
		// Types 0 to 2 and 6 take stats[3] from getDuration. Types 3 to 5, 7 and 8 add stats[18]
		// or stats[19] and derive stats[3] from the power. For example, type 4 at effective level
		// 2 has power 20 + 3*2 = 26. With stats[18] at 4 that gives 30, and stats[3] = 1 + 30 + 1
		// = 32.
		stats[2] = getPower(this.attackType);
		if (this.attackType / 3 <= 0 || this.attackType == 6) {
			stats[3] = this.getDuration(attackType);
		} else {
			stats[2] += stats[17 + (attackType / 3)];
			stats[3] = 1 + stats[2] + stats[2] * 5 / 100;
		}
	}

	/*
	 * 重新计算属性
	 * 
	 * last		重置HP和MP
	 */
	public final void updateStats(boolean last) {
		// Stats 4 to 9 come from worn attributes 4 to 9, and stats 14 to 32 from attributes 10 to
		// 28. Slots 1 and 7 add their effect to the stat chosen by itemId % 4.
		for (int i=4; i<10; i++) {
			stats[i] = sumUnitStat(i);
		}
		if (this.eqs[1].visible)
			stats[6 + (this.eqs[1].itemId % 4)] += this.eqs[1].getEffectValue(false);
		for (int i=14; i<33; i++)
			stats[i] = sumUnitStat(i - 4);
		if (this.eqs[7].visible)
			stats[14 + (this.eqs[7].itemId % 4)] += this.eqs[7].getEffectValue(false);
		int _bonus = 0;
		this.setBonus = -1;
		// Each attrGroups entry lists itemIds, and each one's slot is itemId / 4. A member counts
		// only when that slot is visible with that exact itemId and qualityLevel 2. The first
		// fully matched group wins. If none matches, setBonus stays -1.
		for (int i=0; i<Equipment.attrGroups.length; i++) {
			_bonus = 0;
			for (int j=0; j<Equipment.attrGroups[i].length; j++) {
				if (this.eqs[Equipment.attrGroups[i][j] / 4].visible)
					if (Equipment.attrGroups[i][j] == this.eqs[Equipment.attrGroups[i][j] / 4].itemId)
						if (this.eqs[Equipment.attrGroups[i][j] / 4].qualityLevel == 2)
							_bonus ++;
			}
			if (_bonus == Equipment.attrGroups[i].length) {
				this.setBonus = i;
				break;
			}
		}
		switch (this.setBonus) {
		case 0:
			for (int i=14; i<18; i++)
				stats[i] += 30;
			break;
		case 1:
			for (int i=7; i<10; i++) {
				stats[i] += 30;
				stats[i + 14] += 30;
			}
			break;
		case 2:
			for (int i=30; i<33; i++)
				stats[i] += 5;
			break;
		}
		// potionCapacity is used as scratch here and is overwritten with the item capacity further
		// down.
		this.potionCapacity = sumUnitStat(3);
		// Attribute 3 raises stats 30 to 32. Those stats add to the effective skill level in
		// getCost, getPower and getDuration.
		for (int i=30; i<33; i++)
			stats[i] += this.potionCapacity;
		for (int i=14; i<18; i++) {
			stats[i] += stats[28];
		}
		for (int i=7; i<10; i++) {
			stats[i] += stats[29];
		}
		int _attackBonus = sumUnitStat(0)
				+ (stats[18] + stats[19] + stats[20]) / 3;
		// Slot 2 scales both attack values and is skipped in the stats[6] loop below. With stats
		// 10 and 14 at 5 and an effect of 20, stats[0] = 60 * 20 / 50 = 24 plus _attackBonus.
		stats[0] = (50 + stats[10] + stats[14])
				* this.eqs[2].getEffectValue(true) / 50 + _attackBonus;
		stats[1] = 1 + (40 + stats[10] + stats[14])
				* this.eqs[2].getEffectValue(false) / 40 + _attackBonus;
		// Both use stats 11 + 15. At 8 they add 40 to stats[4] and 2 to stats[6].
		stats[4] += 5 * (stats[11] + stats[15]);
		stats[6] += (stats[11] + stats[15]) / 4;
		for (int i=0; i<8; i++) {
			if (i == 2)
				continue;
			else if (this.eqs[i].visible) {
				stats[6] += this.eqs[i].getEffectValue(false);
			}
		}
		// With stats[12] at 5, stats[16] at 3, level 4 and no attribute 1, maxHp = 10 + 16 + 8 =
		// 34.
		this.maxHp = 10 + 2 * (stats[12] + stats[16]) + 2 * level + sumUnitStat(1);
		if (last) {
			hp = this.maxHp;
		}
		this.maxMp = 20 + 3 * (stats[13] + stats[17]) + 3 * level + sumUnitStat(2);
		if (last) {
			mp = this.maxMp;
		}
		if (this.eqs[6].visible) {
			this.potionCapacity = this.eqs[6].getEffectValue(true);
		} else {
			this.potionCapacity = 10;
		}
		// Caps stats 7 to 9 at level + 1 + stats[i + 14]. At level 3 with stats[21] at 2, stats[7]
		// is at most 6.
		for (int i=7; i<10; i++) {
			if (stats[i] > (level + 1 + stats[i + 14])) {
				stats[i] = level + 1 + stats[i + 14];
			}
		}
		if (this.eqs[3].visible)
			setPalette(this.eqs[3].colorSet);
		else
			setPalette(0);
		// This must run last because it reads stats 18, 19 and 30 to 32 as set above.
		updateAttackStats();
	}

	/*
	 * 释放内存
	 */
	public final void reset() {
		super.reset();
		this.items = null;
		this.pickups = null;
		this.skillLevels = null;
	}

	/*
	 * 更新
	 */
	public final void update() {
		// nextDx and nextDy were set by think. Motion along the facing axis is cancelled when the
		// pickups entry for that direction is non-null, but only if the collide check on the
		// opposite side returns false.
		advanceFrame();
		dx = nextDx;
		dy = nextDy;
		switch (facing) {
		case DIR_LEFT:
			if (!this.collideRight(Sprite2.world.map, 0)) {
				if (this.pickups[3] != null)
					dx = 0;
			}
			break;
		case DIR_RIGHT:
			if (!this.collideLeft(Sprite2.world.map, 0)) {
				if (this.pickups[5] != null)
					dx = 0;
			}
			break;
		case DIR_UP:
			if (!this.collideDown(Sprite2.world.map, 0)) {
				if (this.pickups[1] != null)
					dy = 0;
			}
			break;
		case DIR_DOWN:
			if (!this.collideUp(Sprite2.world.map, 0)) {
				if (this.pickups[7] != null)
					dy = 0;
			}
			break;
		}
		x += dx;
		y += dy;
		// The camera copies the player's motion except when mapstate is 4.
		if (Sprite2.world.mapstate != 4) {
			Sprite2.world.camDX = dx;
			Sprite2.world.camDY = dy;
		}
		tileX = x >> 10;
		tileY = y >> 10;
		super.update();
	}

	/*
	 * 思考
	 */
	public final void think() {
		// On death the player moves to mid-screen (w << 9 is half the width in 10-bit fixed point)
		// and loses a fifth of the level's exp span, but never below expFloor. At level 3 the loss
		// is (180 - 80) / 5 = 20.
		if (this.hp <= 0) {
			Sprite2.world.mapstate = 8;
			Sprite2.world.scenestate = 0;
			x = (MainCanvas.w << 9);
			y = (MainCanvas.h << 9);
			setState(4, DIR_LEFT); // 玩家死亡
			exp -= (expNext - expFloor) / 5;
			if (exp < expFloor )
				exp = expFloor;
			// 随机丢弃一件装备
			int _count = 0;
			// The scan runs from slot 15 down, skipping slot 2. At most 5 visible items each get a
			// randomInt(10) < 1 roll, and the first hit hides that item. Nothing else is dropped.
			for (int i=15; i>=0 && _count < 5; i--) {
				if (i == 2)
					continue;
				if (this.eqs[i].visible) {
					_count++;
					if (GameMIDlet.randomInt(10) < 1) {
						this.eqs[i].visible = false;
						break;
					}
				}
			}
			// The game is saved right after the penalty, and the normal tick is skipped.
			Sprite2.world.saveGame(0);
			return;
		}
		if (this.state == -1)
			return;
		// Clearing pickups each tick keeps last tick's blockers out of update.
		for (int i=0; i<this.pickups.length; i++)
			this.pickups[i] = null;
		nextDx = nextDy = 0;
		updateSummon();
		updateState();
		handleInput();
		// A true stopped flag overrides any movement set by handleInput.
		if (this.stopped) {
			nextDx = nextDy = 0;
		}
	}

	/*
	 * 状态更改
	 */
	public final void updateState() {
		switch (state) {
		case 2:
			// 攻击
			if (visual.frameIndex != 2 && visual.frameIndex != 7) {
				attackTimer--;
				if (attackTimer <= 0) {
					setState(0, facing);
				}
			}
			else {
				if (visual.isAnimDone()) {
					visual.setFrame(0);
					castSkill();
					attackTimer = 3;
				}
			}
			break;
		case 3:
			// 守备
			if (isAnimDone()) {
				// A guardBonus of 0 or more is the amount useSkill added to stats 0 and 1. It is
				// taken back here and reset to -1.
				if (this.guardBonus >= 0) {
					stats[0] -= this.guardBonus;
					stats[1] -= this.guardBonus;
					this.guardBonus = -1;
					visual.setFrame(0);
				}
				setState(0, facing);
			}
			break;
		case 4:
			if (isAnimDone()) {
				// 玩家死亡状态
				setState(0, facing);
			}
			break;
		}
	}

	/*
	 * 输入
	 */
	public final void handleInput() {
		// Only the first matching key acts in a tick. Movement keys are ignored while attacking
		// (state 2) or guarding (state 3). A speed of 4096 is 4 whole units per tick in 10-bit
		// fixed point.
		if ((Sprite2.world.keyboard & 1) != 0) {
			// 左
			if (state == 3 || state == 2)
				return;
			nextDx = -4096;
			if (state != 1 || facing != DIR_LEFT)
				setState(1, DIR_LEFT);
		} else if ((Sprite2.world.keyboard & 2) != 0) {
			// 右
			if (state == 3 || state == 2)
				return;
			nextDx = 4096;
			if (state != 1 || facing != DIR_RIGHT)
				setState(1, DIR_RIGHT);
		} else if ((Sprite2.world.keyboard & 4) != 0) {
			// 上
			if (state == 3 || state == 2)
				return;
			nextDy = -4096;
			if (state != 1 || facing != DIR_UP)
				setState(1, DIR_UP);
		} else if ((Sprite2.world.keyboard & 8) != 0) {
			// 下
			if (state == 3 || state == 2)
				return;
			nextDy = 4096;
			if (state != 1 || facing != DIR_DOWN)
				setState(1, DIR_DOWN);
		} else if ((Sprite2.world.keyboard & 0x10) != 0) {
			// 守备
			if (state != 3 && state != 2) {
				defend();
			}
		} else if ((Sprite2.world.keyboard & 0x40) != 0) {
			// 技能
			if (state != 3 && state != 2) {
				useSkill();
			}
		} else if (Sprite2.world.isKeyTapped(128)) {
			// 切换技能
			if (this.attackType >= 0 && state != 2) {
				// Steps to the next learned skill, wrapping modulo 9, so type 8 goes next to 0.
				// Type 1 is skipped while item is -1.
				do {
					this.attackType = (this.attackType + 1) % 9;
				} while (this.skillLevels[this.attackType] == 0
						|| (this.attackType == 1 && this.item == -1));
				updateAttackStats();
			}
		} else if (Sprite2.world.isKeyTapped(1024)) {
			// 显示地图
			Sprite2.world.showMap = !Sprite2.world.showMap;
		} else if (Sprite2.world.isKeyTapped(2048)) {
			// 故事显示
			Sprite2.world.showMessage = !Sprite2.world.showMessage;
		} else if (Sprite2.world.isKeyTapped(256)) {
			// HP药
			if (this.items[1] > 0) {
				this.items[1]--;
				// A potion restores 25% of the maximum, at least 50. That is 75 at maxHp 300 and
				// 50 at maxHp 120.
				healHp((this.maxHp * 25 / 100 < 50) ? 50 : this.maxHp * 25 / 100);
			}
		} else if (Sprite2.world.isKeyTapped(512)) {
			// MP药
			if (this.items[2] > 0) {
				this.items[2]--;
				addEnergy((this.maxMp * 25 / 100 < 50) ? 50 : this.maxMp * 25 / 100);
			}
		} else {
			// 停止移动
			if (state == 1) {
				setState(0, facing);
			}
		}
	}

	/*
	 * 恢复HP
	 * 
	 * hp	HP
	 */
	public final void healHp(int hp) {
		this.hp += hp;
		if (this.hp > maxHp)
			this.hp = maxHp;
	}

	/*
	 * 增加MP
	 */
	public final void addEnergy(int mp) {
		this.mp += mp;
		if (this.mp > this.maxMp)
			this.mp = this.maxMp;
	}

	/*
	 * 攻击
	 * 
	 * _target  攻击目标
	 */
	public final boolean rollAttack(Unit _target) {
		// On a hit the player regains stats[26] hp and stats[27] mp. The effect sprite type
		// depends on whether a guard bonus is active. The method returns true whether or not the
		// attack hit.
		if (super.rollAttack(_target)) {
			this.healHp(this.stats[26]);
			this.addEnergy(this.stats[27]);
			if (this.guardBonus <= 0) {
				Sprite2 _s;
				if ((_s = (Actor) Sprite2.world.world.findFreeSprite(14)) != null) {
					_s.place(0, _target.x >> 10, (_target.y >> 10) - 5, 0);
					_s.visible = true;
				}
			} else {
				Actor _a;
				if ((_a = (Actor) Sprite2.world.world.findFreeSprite(13)) != null) {
					_a.place(12, _target.x >> 10, _target.y >> 10, 0);
					_a.visible = true;
					_a.state = 0;
				}
			}
		}
		return true;
	}

	/*
	 * 守备动作
	 */
	public final void defend() {
		setState(3, facing);
		// Setting summon to 1 makes updateSummon count it to 0, which ends the transformation at
		// once.
		if (this.summon > 0) {
			this.summon = 1;
			updateSummon();
		}
	}

	public final void paint(Graphics g, int cx, int cy) {
		super.paint(g, cx, cy);
	}

	/*
	 * 增加道具
	 * 
	 * type		道具类型
	 * volume	添加数量
	 * 
	 * return	道具是否丢弃
	 */
	public final boolean addItem(int type, int volume) {
		// items[1] and items[2] share the capacity potionCapacity. With capacity 10 holding 4 and 5,
		// adding 3 adds only 1. Returns true when nothing fits.
		if (this.items[1] + this.items[2] + volume > this.potionCapacity)
			volume = this.potionCapacity - this.items[1] - this.items[2];
		if (volume > 0) {
			this.items[type] += volume;
			return false;
		}
		return true;
	}

	/*
	 * 将装备放入栏位
	 * 
	 * return	装备是否放入栏位
	 */
	public final boolean placeUnit() {
		// ItemId 32 adds 2 + level * (2 + randomInt(3)) + stats[24] to items[0], so level 3 with a
		// roll of 1 and stats[24] at 0 adds 11. Ids above 32 are potions, with 33 going to
		// items[1] and 34 to items[2]. Lower ids go to slot itemId / 4, or to the first free bag
		// slot if it is taken.
		if (this.nearbyItem.itemId == 32) {
			this.items[this.nearbyItem.itemId - 32] += 2 + this.nearbyItem.level * (2 + GameMIDlet.randomInt(3)) + stats[24];
		} else {
			if (this.nearbyItem.itemId > 32) {
				if (addItem(this.nearbyItem.itemId - 32, 1))
					return false;
			} else {
				int _eqID = this.nearbyItem.itemId / 4;
				if (this.eqs[_eqID].visible) {
					for (_eqID = 8; _eqID < this.eqs.length; _eqID++) {
						if (!this.eqs[_eqID].visible)
							break;
					}
				}
				// With no free slot the item is left on the ground and false is returned.
				if (_eqID >= this.eqs.length)
					return false;
				this.eqs[_eqID].copyFrom(this.nearbyItem);
				this.eqs[_eqID].rollAttributes();
				if (_eqID < 8)
					updateStats(false);
			}
		}
		this.nearbyItem.visible = false;
		this.nearbyItem = null;
		return true;
	}

	/*
	 * 基础数值
	 * 
	 * _skill	表ID
	 * 
	 * return	表值
	 */
	public final int getBaseRange(int _skill) {
		return Player2.SKILL_TABLE[0][_skill];
	}

	/*
	 * 获得消耗
	 * 
	 * _skill	表ID
	 * 
	 * return	表值
	 */
	public final int getCost(int _skill) {
		// Cost is base + step * effective level, where the effective level is skillLevels plus
		// stats[30 + skill / 3]. Skill 4 at level 2 with stats[31] at 1 costs 20 + 2*3 = 26.
		return Player2.SKILL_TABLE[1][2 * _skill]
				+ Player2.SKILL_TABLE[1][2 * _skill + 1]
				* (this.skillLevels[_skill] + stats[30 + (_skill / 3)]);
	}

	/*
	 * 获得威力
	 * 
	 * _skill		表ID
	 * 
	 * return	表值
	 */
	public final int getPower(int _skill) {
		return Player2.SKILL_TABLE[2][2 * _skill]
				+ Player2.SKILL_TABLE[2][2 * _skill + 1]
				* (this.skillLevels[_skill] + stats[30 + (_skill / 3)]);
	}

	/*
	 * 获得时常
	 * 
	 * _skill	表ID
	 * 
	 * return	表值
	 */
	public final int getDuration(int _skill) {
		// Skill 0 always lasts 1. Skills 1, 2 and 6 last 6 + 2*lv, so 12 at lv 3. The rest last 1
		// + lv / 3 capped at 5, and skill 8 is raised to at least 3, so lv 1 gives 3 and lv 15
		// gives 5.
		int _lv = this.skillLevels[_skill] + stats[30 + (_skill / 3)];
		switch (_skill) {
		case 0:
			_lv = 1;
			break;
		case 1:
		case 2:
		case 6:
			_lv = 6 + 2 * _lv;
			break;
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			_lv = 1 + _lv / 3;
			if (_lv > 5)
				_lv = 5;
			else {
				if (_skill == 8 && _lv < 3)
					_lv = 3;
			}
			break;
		}
		return _lv;
	}

	/*
	 * 数值统计
	 * 
	 * att		表ID
	 * 
	 * return	表值
	 */
	public final int sumUnitStat(int att) {
		// Only the worn slots 0 to 7 count.
		int _stats = 0;
		for (int i=0; i<8; i++) {
			if (this.eqs[i].visible)
				_stats += this.eqs[i].sumAttribute(att);
		}
		return _stats;
	}

	/*
	 * 拾取敌人
	 * 
	 * _e	敌人
	 */
	public final void onPickup(Enemy2 _e) {
		// item records the last enemy type, and castSkill uses it as the transform sheet. Only one
		// level is gained per call. Going from level 2 to 3 makes expFloor 80 and expNext 180.
		this.item = _e.type;
		this.exp += _e.reach;
		if (this.exp >= this.expNext) {
			this.expFloor = 20 * this.level * this.level;
			level++;
			this.expNext = 20 * level * level;
			Sprite2.world.spawnActor(2, 11);
			Sprite2.world.spawnActor(0, 32);
			this.statPoints += 5;
			this.skillPoints++;
			updateStats(true);
		}
	}

	/*
	 * 技能
	 */
	public final void useSkill() {
		// Only one guard or skill starts at a time. Type 0 adds stats[1] * power / 100 + 2 to both
		// attack values, so 40 * 6 / 100 + 2 = 4 at level 1. updateState removes it when the guard
		// ends.
		if (this.attackType < 0)
			return;
		if (this.attackType == 1 && this.summon > 0)
			return;
		if (visual.frameIndex > 0)
			return;
		if (Sprite2.world.focus == null)
			return;
		int _p = getCost(this.attackType); // 消耗
		if (this.mp >= _p) {
			this.mp -= _p;
			if (this.attackType == 0) {
				visual.setPalette(2);
				visual.setFrame(1);
				this.attackTimer = 2;
				this.guardBonus = stats[1] * getPower(this.attackType) / 100 + 2;
				stats[0] += this.guardBonus;
				stats[1] += this.guardBonus;
				defend();
			}
			else if (this.attackType == 1 || this.attackType == 2) {
				// animation
				visual.setFrame(2);
				visual.setPalette(0);
				setState(2, facing);
			} else {
				// animation
				super.startAttack(facing);
			}
		}
	}

	/*
	 * 召唤更新
	 */
	public final void updateSummon() {
		// Runs once per think. At zero it restores the base sheet, palette and equipment colour,
		// and gives focus back to the squad if it is visible.
		if (this.summon > 0) {
			this.summon--;
			if (this.summon == 0) {
				sheet = TileMap.spriteTypes[0];
				if (Sprite2.world.squad.visible)
					Sprite2.world.focus = Sprite2.world.squad;
				else
					Sprite2.world.focus = this;
				visual.setFrame(0);
				visual.setPalette(0);
				if (this.eqs[3].visible)
					setPalette(this.eqs[3].colorSet);
				else
					setPalette(0);
			}
		}
	}

	/*
	 * 施展技能(特殊)
	 */
	public final void castSkill() {
		Actor _a;
		switch (this.attackType) {
		case 1:
			// The duration is scaled by 8 into ticks. Skill 1 at level 2 lasts (6 + 4) * 8 = 80.
			// The sheet becomes spriteTypes[item], so the player takes the look of the last enemy
			// picked up.
			this.summon = this.getDuration(this.attackType) << 3;
			this.attackTimer = this.summon;
			visual.setFrame(1);
			visual.setPalette(2);
			sheet = TileMap.spriteTypes[this.item];
			if (!Sprite2.world.squad.visible)
				Sprite2.world.focus = null;
			setPalette(this.transformPalette);
			setState(0, facing);
			break;
		case 2:
			this.attackTimer = 8;
			visual.setFrame(1);
			visual.setPalette(2);
			// The squad gets a tick duration and a power scaled by level.
			Sprite2.world.squad.launch(
					getDuration(this.attackType) << 3,
					getPower(this.attackType) * this.level);
			setState(0, facing);
			break;
		case 6:
			this.attackTimer = this.getDuration(this.attackType) << 3;
			visual.setFrame(1);
			if ((_a = (Actor) Sprite2.world.world.findFreeSprite(13)) != null) {
				_a.place(13, (x >> 10), (y >> 10) + 30, 0);
				_a.visible = true;
				_a.timer = this.attackTimer;
				_a.state = this.attackType;
			}
			// savedEvasion keeps stats[6] from before the boost. With stats[6] at 20 and power 10, the
			// boost is 1 + 2, giving 23.
			this.savedEvasion = stats[6];
			stats[6] += 1 + this.getPower(6) * stats[6] / 100;
			setState(0, facing);
			break;
		default:
			// All other types fire a weapon, using the skill duration for both arguments.
			super.fireWeapon(this.getDuration(this.attackType), this.getDuration(this.attackType));
			break;
		}
	}

	/*
	 * 查找空闲的插槽
	 * 
	 * i		栏位ID, 16表示从后向前查找
	 * 
	 * return	栏位ID, 无空闲时为-1
	 */
	public final int getEquipSlot(int i) {
		// With 16 it returns the last free slot, scanning down from 15. With a bag slot above 7 it
		// returns the worn slot for that item, itemId / 4. With a worn slot it returns the first
		// free bag slot. A result of -1 means none is free.
		int _s;
		if (i == 16) {
			for (int j=15; j>=0; j--) {
				if (!this.eqs[j].visible)
					return j;
			}
			return -1;
		}
		if (i > 7)
			_s = this.eqs[i].itemId / 4;
		else {
			if (i < 16) {
				for (int j=8; j<16; j++) {
					if (!this.eqs[j].visible)
						return j;
				}
			}
			return -1;
		}
		return _s;
	}

	/**
	 * There is one level per skill type, 0 to 8. A zero marks an unlearned skill, which cycling
	 * skips.
	 */
	public byte[] skillLevels;
	public int setBonus;
	public int guardBonus;
	/**
	 * items[0] is saved in 3 bytes. items[1] and items[2] are the hp and mp potions, sharing
	 * potionCapacity.
	 */
	public int[] items = {0, 0, 0};
	public Equipment[] eqs;
	public Equipment cursor;
	public Equipment nearbyItem;
	public int savedPlotStep;
	public int entryIndex;
	public boolean stopped;
	public int plotStep;
	public int statPoints, skillPoints;
	public int linkedSpawnIndex;
	public int exp, expNext, expFloor;
	public int transformPalette;
	public int mp, maxMp;
	public int potionCapacity;
	public int tileX, tileY;
	public int item;
	/**
	 * Ticks left in the transformation, where 0 means none.
	 */
	public int summon;
	public int savedEvasion;
	public Enemy2[] pickups;
	public static final byte[] skillGrid = {6, 1, 0, 0, 3, 0, 0, 1, 0, 1, 7, -1, 1, -1, 4, 1, 0, 1,
			0, 0, 8, 0, 2, 1, 5};
	/**
	 * Row 0 is indexed by skill. Rows 1 and 2 hold base and per-level pairs at 2*skill and 2*skill
	 * + 1. No method here reads rows 3 and 4.
	 */
	public static final byte[][] SKILL_TABLE = {
			// 基础数值
			{5, 15, 20, 5, 10, 25, 0, 20, 25},
			// 消耗
			{5, 0, 15, 2, 20, 2, 10, 0, 15, 2, 20, 2, 5, 1, 20, 2, 25, 3},
			// 威力
			{5, 1, 60, 1, 60, 1, 10, 2, 20, 3, 35, 4, 5, 1, 10, 2, 40, 4},
			{2, 3, 4, 5, 5, 5, 6, 7, 7},
			{8, 8, 8, 9, 9, 9, 8, 10, 10}};

}
