/**
 * Asset archive location, resource file names and sizes.
 */
public final class ResourceTable {
    /**
     * paths and flags are parallel two-entry arrays: "/" with flag 0 and "b.mbf" with flag 1.
     */
    public static final String[] paths = {"/", "b.mbf"};
    public static final int[] flags = new int[]{0, 1};
    /**
     * Index i here goes with index i of resourceSizes; both hold 124 entries. Many names are
     * followed by a null slot, and further runs of nulls sit between the text, level area and
     * sound groups. Language-specific files appear as variants of one base name, such as the t_
     * tables and the b_spl_002 images for de, en, es-es, fr-fr, it and us.
     */
    public static final String[] resourceNames = new String[]{"BS_CO_qvga_fnt.rff", "BS_CO_qvga_fnt_001.png", "BS_CO_qvga_fnt_002.png", "BS_CO_qvga_fnt_003.png", "C4_b_fx_001.png", "C4_b_fx_002.png", "C4_b_hud_001.png", "C4_b_hud_002.png", "C4_b_hud_005.png", "C4_b_hud_007.png", "C4_b_pcr_000.png", "C4_b_pcr_001.png", "C4_b_pcr_005.png", "C4_b_tst_001.png", "b_dmy_000.png", null, "b_dmy_001.png", null, "b_dmy_002.png", null, "b_fce_001.png", null, "b_fce_002.png", null, "b_fx_001.png", null, "b_hud_001.png", null, "b_hud_002.png", null, "b_kin_000.png", null, "b_kin_002.png", null, "b_pcr_001.png", null, "b_pcr_002.png", null, "b_sfk_000_BS.png", null, "b_sfk_000_C4.png", null, "b_spl_000_BSC4.png", null, "b_spl_001_BSC4.png", null, "b_spl_002_BSC4_de.png", null, "b_spl_002_BSC4_en.png", null, "b_spl_002_BSC4_es-es.png", null, "b_spl_002_BSC4_fr-fr.png", null, "b_spl_002_BSC4_it.png", null, "b_spl_002_BSC4_us.png", null, "b_spl_003_BSC4.png", null, "b_spl_004_BSC4.png", null, "b_spl_006_BSC4.png", null, "b_spl_007_BSC4.png", null, "b_spl_008_BSC4.png", null, "b_spl_012_BSC4.png", null, "b_tst_001.png", null, "bejwld.png", "icon.png", "charmap", "hdr", "moregames", "t_de", "t_en", "t_es-es", "t_fr-fr", "t_it", "mnoply.png", "tetpop.png", null, null, null, null, null, null, null, null, null, null, null, null, "g_lvl_001.area", "g_lvl_002.area", null, null, null, "C4_g_lvl_001_background.area", null, "s_bs_battle_report_opening.wav", "s_bs_missile_hit.wav", "s_bs_missile_launch.wav", "s_bs_missile_miss.wav", "s_bs_missile_sunk.wav", "s_bs_move.wav", "s_bs_powerbar.wav", "s_bs_target.wav", "s_c4_chip_blocking.wav", "s_c4_chip_crushing.wav", "s_c4_chip_dropped.wav", "s_c4_chip_dropping_out.wav", "s_c4_chip_exploding.wav", "s_c4_chip_landing.wav", "s_c4_earning_points.wav", "s_c4_fireworks.wav", "s_c4_grid_emptying.wav", "s_c4_time_running_out.wav", "s_menu_cancel.wav", "s_menu_tune.mid", "s_menu_validate.wav"};
    /**
     * Every null name pairs with -1 and every named entry with a positive value, so -1 marks a
     * slot with no file; the largest value, 23660, belongs to s_c4_fireworks.wav.
     */
    public static final int[] resourceSizes = new int[]{1830, 1488, 1488, 1278, 3119, 2725, 6120, 6114, 2119, 648, 733, 811, 1030, 729, 10548, -1, 2000, -1, 10363, -1, 2117, -1, 2121, -1, 2273, -1, 3215, -1, 574, -1, 7699, -1, 7264, -1, 5228, -1, 5487, -1, 637, -1, 564, -1, 15616, -1, 15601, -1, 2197, -1, 1710, -1, 2084, -1, 1788, -1, 1663, -1, 1897, -1, 1222, -1, 5205, -1, 5506, -1, 1461, -1, 16502, -1, 449, -1, 423, -1, 7526, 1563, 256, 207, 63, 7266, 6456, 7218, 7694, 7051, 9539, 10427, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 228, 228, -1, -1, -1, 402, -1, 3815, 7102, 9103, 6060, 9763, 590, 5768, 6087, 3733, 6957, 409, 10412, 5972, 776, 12147, 10044, 23660, 8012, 5340, 772, 4845};
}
