/*
 * Builds an AiConfig from a string of ';'-separated integers and fills in attack ranges, sight,
 * action chances and walk percentages, then logs every value. The input order does not follow the
 * field order, because chance and step values are interleaved by index. A list shorter than 17
 * values leaves every field at its default: normalAttackChance 50 and everything else 0.
 */
package unnamed;

// AI model parsed from a ';'-separated list of numbers
public final class AiConfig {

    /**
     * Each range is a pair: range 1 comes from values 0 and 1, and range 2 from values 2 and 3.
     */
    public int[] attackRange1 = new int[2];
    public int[] attackRange2 = new int[2];
    public int sightRange;
    /**
     * This default of 50 is kept only when the input is too short to be parsed.
     */
    public int normalAttackChance = 50;
    public int bonusAttack;
    public int range1Steps;
    public int range2Steps;
    public int innerRangeSteps;
    public int outerRangeSteps;
    public int skill1Chance;
    public int skill2Chance;
    public int skill3InnerChance;
    public int skill3OuterChance;
    public int defendChance;
    public int counterChance;

    public static final AiConfig parse(String data) {
        AiConfig config = new AiConfig();
        int[] values = UiBuilder.splitInts(data, ';');

        // Values past index 16 are ignored. A list of 16 numbers sets nothing and logs nothing.
        if (values.length >= 17) {
            config.attackRange1[0] = values[0];
            config.attackRange1[1] = values[1];
            config.attackRange2[0] = values[2];
            config.attackRange2[1] = values[3];
            config.sightRange = values[4];
            config.normalAttackChance = values[5];
            // Values 6 to 11 alternate between chances and step percentages: 6 is skill1, 7 is
            // skill3 inner, 8 is range1 steps, 9 is skill2, 10 is skill3 outer and 11 is range2
            // steps.
            config.range1Steps = values[8];
            config.range2Steps = values[11];
            config.innerRangeSteps = values[12];
            config.outerRangeSteps = values[13];
            config.skill1Chance = values[6];
            config.skill2Chance = values[9];
            config.skill3InnerChance = values[7];
            config.skill3OuterChance = values[10];
            config.defendChance = values[14];
            config.counterChance = values[15];
            config.bonusAttack = values[16];
            GameUtils.logMessage("------AI模型------");
            GameUtils.logMessage("攻击范围1:" + config.attackRange1[0] + "-" + config.attackRange1[1]);
            GameUtils.logMessage("攻击范围2:" + config.attackRange2[0] + "-" + config.attackRange2[1]);
            GameUtils.logMessage("视野:" + config.sightRange);
            GameUtils.logMessage("普通攻击:" + config.normalAttackChance + "% 技能1:" + config.skill1Chance +
                    "% 技能2:" + config.skill2Chance + "% 技能3(进):" + config.skill3InnerChance +
                    "% 技能3(远):" + config.skill3OuterChance + "% 护身:" + config.defendChance + "% 反击:" + config.counterChance + "%");
            GameUtils.logMessage("攻击范围1行走:" + config.range1Steps + "%");
            GameUtils.logMessage("攻击范围2行走:" + config.range2Steps + "%");
            GameUtils.logMessage("视野内行走:" + config.innerRangeSteps + "%");
            GameUtils.logMessage("视野外行走:" + config.outerRangeSteps + "%");
            GameUtils.logMessage("饶Y攻击:" + config.bonusAttack);
            GameUtils.logMessage("------------------");
            return config;
        }
        return config;
    }
}
