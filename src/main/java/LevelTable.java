/**
 * Static data tables.
 */
public interface LevelTable {
    /**
     * Both tables have 15 slots with the rest 0; they match except that slots 9 and 10 (7 and 3)
     * appear only in stageCounts.
     */
    public static int[] stageCounts = buildStageCounts();
    public static int[] stageCountsShort = buildStageCountsShort();
    /**
     * Three ascending thresholds.
     */
    public static int[] scoreThresholds = new int[]{60500, 150500, 240500};

    static int[] buildStageCounts() {
        int[] s = new int[15];
        s[0]=25; s[1]=20; s[2]=10; s[3]=20; s[4]=12;
        s[5]=7; s[6]=15; s[7]=8; s[8]=4; s[9]=7; s[10]=3;
        return s;
    }
    static int[] buildStageCountsShort() {
        int[] s = new int[15];
        s[0]=25; s[1]=20; s[2]=10; s[3]=20; s[4]=12;
        s[5]=7; s[6]=15; s[7]=8; s[8]=4;
        return s;
    }
}
