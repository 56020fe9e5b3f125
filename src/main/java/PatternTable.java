/** Static data: Pattern indices table. */
public interface PatternTable {
    /**
     * 64 entries in eight rows of eight: each row holds every value 0 to 7 exactly once, entry 8r
     * is r, and the slots left unset are 0.
     */
    public static int[] table = buildTable();

    static int[] buildTable() {
        int[] t = new int[64];
        t[1]=1; t[2]=2; t[3]=3; t[4]=4; t[5]=5; t[6]=6; t[7]=7;
        t[8]=1; t[9]=2; t[10]=3; t[12]=5; t[13]=6; t[14]=7; t[15]=4;
        t[16]=2; t[17]=3; t[19]=1; t[20]=6; t[21]=7; t[22]=4; t[23]=5;
        t[24]=3; t[26]=1; t[27]=2; t[28]=7; t[29]=4; t[30]=5; t[31]=6;
        t[32]=4; t[33]=7; t[34]=6; t[35]=5; t[37]=3; t[38]=2; t[39]=1;
        t[40]=5; t[41]=4; t[42]=7; t[43]=6; t[44]=1; t[46]=3; t[47]=2;
        t[48]=6; t[49]=5; t[50]=4; t[51]=7; t[52]=2; t[53]=1; t[55]=3;
        t[56]=7; t[57]=6; t[58]=5; t[59]=4; t[60]=3; t[61]=2; t[62]=1;
        return t;
    }
}
