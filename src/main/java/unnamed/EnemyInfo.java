package unnamed;

/**
 * One enemy type as the server describes it. MissionScreen fills it and MonsterAi picks
 * aiModels[aiModelIndex] by the aiSwitch condition: {type, value}.
 */
public final class EnemyInfo {

    public int id, type, difficulty, level, hp, attack, defense;
    public String name = "";
    public int[] aiSwitch = new int[2];
    /**
     * Both entries exist even when the record leaves an AI model empty.
     */
    public AiConfig[] aiModels = {new AiConfig(), new AiConfig()};
    /**
     * Groups of 4: id, value, target, chance.
     */
    public int[][] buffs;
    public boolean loaded = false;
}
