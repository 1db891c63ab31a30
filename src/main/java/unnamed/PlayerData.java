/*
 * Holds the local player's items, currency, social lists, location and derived numbers on top of
 * the inherited character state. Helpers compute defense and modified amounts, track a time-of-day
 * bonus, start an ultimate attack when its conditions hold, restore HP from a charged slot and
 * reset everything to defaults.
 */
package unnamed;

import java.util.Vector;

public final class PlayerData extends PlayerCharacter {
	public ItemTemplate[] equippedItems = new ItemTemplate[0];
	public ItemTemplate[] bagItems = new ItemTemplate[0];
	public ItemTemplate[] storageItems = new ItemTemplate[0];
	public int merit = 0;
	public int officialRank = 0;
	public int energy = 0;
	public int goldCoins = 0;
	public String playerName = "";
	public int exp = 10;
	public int levelUpExp = 100;
	public int agility = 0;
	public int intellect = 0;
	public int bagSize = 0;
	public int bankSize = 0;
	public Vector friends = new Vector();
	public Vector blacklist = new Vector();
	public Vector teamMembers = new Vector();
	public Vector guildMembers = new Vector();
	public int rankIndex = 0;
	public String guildName = "";
	public String playerTag = "";
	public String teamLeader = "";
	public int guildRank = 0;
	public int mapIndex = 0;
	public int roomIndex = 0;
	public int armorTotal = 0;
	public int weaponUpgrade, armorUpgrade, extraDefense;
	public int purchaseLevel, infamy, guildPoints;
	public int stepCount, castTicks;
	public UnitState mount = null;
	public int[] returnPoint = new int[4];
	public int timeOfDayBonus = 0;

	public PlayerData() {
		super.kind = 1;
	}

	/**
	 * The bands are tested in order: 0-100, 100-200 and 200-300 give -15, -10 and -5; 700-800,
	 * 800-900 and 900-1000 give 5, 10 and 15; any other time gives 0. The method returns true only
	 * on a change, so 850 after 0 stores 10 and returns true, and a following 860 returns false.
	 */
	public final boolean updateTimeBonus(int time) {
		byte bonus = 0;
		if (GameUtils.inRange(time, 0, 100)) {
			bonus = -15;
		} else if (GameUtils.inRange(time, 100, 200)) {
			bonus = -10;
		} else if (GameUtils.inRange(time, 200, 300)) {
			bonus = -5;
		} else if (GameUtils.inRange(time, 700, 800)) {
			bonus = 5;
		} else if (GameUtils.inRange(time, 800, 900)) {
			bonus = 10;
		} else if (GameUtils.inRange(time, 900, 1000)) {
			bonus = 15;
		}

		if (bonus != this.timeOfDayBonus) {
			this.timeOfDayBonus = bonus;
			return true;
		} else {
			return false;
		}
	}

	public final int getDefense() {
		// The scaled terms are shares of baseDefense alone, not of the armored total; statSlots[8]
		// is added flat.
		return super.baseDefense + this.armorTotal
				+ GameUtils.scalePercent(super.baseDefense, super.statSlots[11].value)
				+ super.statSlots[8].value
				+ GameUtils.scalePercent(super.baseDefense, super.equipBonuses[1].value);
	}

	public final int applyModifiers(int amount) {
		return amount + GameUtils.scalePercent(amount, super.statSlots[13].value)
				+ GameUtils.scalePercent(amount, super.equipBonuses[5].value);
	}

	public final void launchUltimate() {
		// Fires only when the player is not already in an ultimate action, is not stunned, has no
		// time left in statSlots[27], has an action other than 6 or 7, and has at least 1000 mana.
		if (!PlayerCharacter.isUltimateAction(super.action)) {
			if (!super.stunned) {
				if (super.statSlots[27].remaining <= 0) {
					if (super.action != 6 && super.action != 7) {
						if (super.mana >= 1000) {
							if (super.statSlots[25].value != 0) {
								// Mana drops to the share of 1000 given by statSlots[25], or to 0
								// when that value is 0.
								super.mana = GameUtils
										.scalePercent(1000,
												super.statSlots[25].value);
							} else {
								super.mana = 0;
							}

							super.targetId = -1;
							super.moving = false;
							// the attack action depends on the equipped weapon type
							switch (this.equippedItems[0].value) {
							case 0:
							case 1:
							case 2:
								super.action = 21;
								break;
							case 3:
								super.action = 33;
								break;
							case 4:
								super.action = 34;
							}

							super.actionFrame = 0;
							super.animationDone = false;
						}

					}
				}
			}
		}
	}

	public final void addUpgradeEntry() {
		this.addStatusText("升 级", 16711680);
	}

	public final void regenerate() {
		// HP refills to getMaxHp, using one charge, only while the slot value is nonzero and HP is
		// under the 60 share of base max HP.
		if (super.statSlots[24].value != 0
				&& super.currentHp < GameUtils.scalePercent(super.baseMaxHp, 60)) {
			super.currentHp = this.getMaxHp();
			super.statSlots[24].charges--;
		}

	}

	public final void resetState() {
		this.equippedItems = new ItemTemplate[0];
		this.bagItems = new ItemTemplate[0];
		this.storageItems = new ItemTemplate[0];
		this.merit = 0;
		this.officialRank = 0;
		this.energy = 0;
		this.goldCoins = 0;
		this.playerName = "";
		this.baseMaxHp = 100;
		this.baseDefense = 0;
		this.exp = 10;
		this.levelUpExp = 100;
		this.strength = 0;
		this.agility = 0;
		this.intellect = 0;
		this.bagSize = 0;
		this.bankSize = 0;
		// The lists are emptied in place rather than replaced, so any other holder of these Vector
		// objects sees them cleared; returnPoint is also zeroed inside the same array.
		this.friends.removeAllElements();
		this.blacklist.removeAllElements();
		this.teamMembers.removeAllElements();
		this.guildMembers.removeAllElements();
		this.rankIndex = 0;
		this.guildName = "";
		this.mount = null;
		this.returnPoint[0] = 0;
		this.returnPoint[1] = 0;
		this.returnPoint[2] = 0;
		this.returnPoint[3] = 0;
		this.timeOfDayBonus = 0;
		super.knockback = 0;
		super.moveSpeed = 0;
		super.rageMeter = 0;
		super.baseX = 0;
		super.baseY = 0;

		for (int i = 0; i < super.statSlots.length; ++i) {
			super.statSlots[i].remaining = 0;
			super.statSlots[i].value = 0;
			super.statSlots[i].elapsed = 0;
			super.statSlots[i].debuff = 0;
			super.statSlots[i].isDebuff = false;
		}

	}
}
