/*
 * Defines named char constants for Tamil text handling: standard Unicode Tamil code points
 * (U+0B80–U+0BFF) for vowels, consonants, vowel signs, digits and symbols, plus Private Use Area
 * code points for consonant-vowel glyphs, consonant-with-pulli forms and ornamental or marker
 * glyphs. The class holds no state and has no methods, so other code uses it only by comparing or
 * substituting characters against these fields. Each field is a static final char with a constant
 * initializer, so Java inlines its value into every class that reads it, and changing a value
 * means rebuilding those classes too.
 */
package com.talvatix.mnewsapp.utils;

/**
 * <p>
 * Tamil character code maps
 */
public class TA {
    public static final char tgm_u = '\u0BC1';
    public static final char tgm_u_25CC = '\uEF36';
    public static final char tgm_uu = '\u0BC2';
    public static final char tgm_uu_25CC = '\uEF37';
    public static final char tgm_e = '\u0BC6';
    public static final char tgm_e_25CC = '\uEF38';
    public static final char tgm_ee = '\u0BC7';
    public static final char tgm_ee_25CC = '\uEF39';
    public static final char tgm_o = '\u0BCA';
    public static final char tgm_aa = '\u0BBE';
    public static final char tgm_aa_25CC = '\uEF33';
    public static final char tgm_oo = '\u0BCB';

    public static final char tgc_ka = '\u0B95';

    public static final char tgm_i = '\u0BBF';

    public static final char tgv_a = '\u0B85';
    public static final char tgc_ra = '\u0BB0';
    public static final char tgm_i_25CC = '\uEF34';
    public static final char tgc_ta = '\u0BA4';
    /**
     * The Tamil digit fields run contiguously from tgn_0 0x0BE6 to tgn_9 0x0BEF, so c - tgn_0
     * gives a digit's value: tgn_5 0x0BEB - 0x0BE6 = 5.
     */
    public static final char tgn_5 = '\u0BEB';  // TAMIL DIGIT FIVE
    public static final char tgn_0 = '\u0BE6';   // TAMIL DIGIT ZERO
    public static final char tgn_9 = '\u0BEF';  // TAMIL DIGIT NINE

    public static final char tgm_au = '\u0BCC';

    public static final char tgc_na = '\u0BA8';
    public static final char tgc_la = '\u0BB2';
    public static final char tgc_nga = '\u0B99';
    public static final char tgc_ca = '\u0B9A';
    public static final char tgc_ya = '\u0BAF';
    public static final char tgm_ai = '\u0BC8';
    public static final char tgm_ai_25CC = '\uEF3A';
    public static final char tgc_va = '\u0BB5';
    public static final char tgc_ma = '\u0BAE';
    public static final char tgn_2 = '\u0BE8';
    public static final char tgc_nya = '\u0B9E';
    public static final char tgc_tta = '\u0B9F';
    public static final char tgc_nna = '\u0BA3';
    public static final char tgs_om = '\u0BD0';
    public static final char tgg_sa = '\u0BB8';
    public static final char tgg_ha = '\u0BB9';
    public static final char tgc_lla = '\u0BB3';
    public static final char tgc_pa = '\u0BAA';
    public static final char tgc_rra = '\u0BB1';
    public static final char tgc_llla = '\u0BB4';

    public static final char tgg_sha = '\u0BB6';
    public static final char tgg_ja = '\u0B9C';

    public static final char tgg_ssa = '\u0BB7';
    public static final char tgc_nnna = '\u0BA9';

    /**
     * Tamil Pua characters
     */

    public static final char ta_first_pua_glyph = 0xEEB8;
    /**
     * ta_first_pua_glyph equals tgc_k (0xEEB8) and ta_last_pua_glyph equals ZWJ_visible (0xEF45),
     * so the test first <= c && c <= last accepts, for example, tgc_ki 0xEECF and rejects tgm_u
     * 0x0BC1.
     */
    public static final char ta_last_pua_glyph = 0xEF45;

    /**
     * Special marks
     */
    public static final char tgm_aumark = '\u0BD7';
    public static final char tgm_pulli = '\u0BCD';
    public static final char tgm_aumark_25CC = '\uEF3B';
    public static final char tgm_pulli_25CC = '\uEF3C';

    /**
     * Ornamental characters
     */
    public static final char tgc_nnnaa_ornl = '\uEF3F';
    public static final char tgc_nnnai_ornl = '\uEF43';
    public static final char tgc_nnaa_ornl = '\uEF3D';
    public static final char tgc_nnai_ornl = '\uEF42';
    public static final char tgc_rraa_ornl = '\uEF3E';
    public static final char tgc_lai_ornl = '\uEF40';
    public static final char tgc_llai_ornl = '\uEF41';
    /**
     * These three values, 0xEF46 to 0xEF48, lie above ta_last_pua_glyph, so a range test using the
     * two bounds above does not include them.
     */
    public static final char tgm_ai_glyph = '\uEF48';
    public static final char tgm_e_glyph = '\uEF46';
    public static final char tgm_ee_glyph = '\uEF47';
    public static final char tgg_sri = '\uEF31';

    public static final char tgs_asabove = '\u0BF8';
    public static final char tgs_number = '\u0BFA';

    /**
     * The u and uu forms of ra, rra, la, llla and va are declared apart from the main u and uu
     * lists, but their values fill that list's gaps: tgc_ru 0xEF0A follows tgc_yu 0xEF09, and
     * tgc_vu 0xEF0F precedes tgg_shu 0xEF10.
     */
    public static final char tgc_rru = '\uEF0B';
    public static final char tgc_lllu = '\uEF0E';
    public static final char tgc_vu = '\uEF0F';

    public static final char tgc_ru = '\uEF0A';
    public static final char tgc_lu = '\uEF0C';

    public static final char tgc_rruu = '\uEF22';
    public static final char tgc_llluu = '\uEF25';
    public static final char tgc_ruu = '\uEF21';
    public static final char tgc_luu = '\uEF23';

    public static final char tgc_vuu = '\uEF26';

    /**
     * The Private Use Area consonant forms come in blocks of 23 that share one consonant order,
     * each block starting 0x17 after the previous one: tgc_k 0xEEB8, tgc_ki 0xEECF, tgc_kii
     * 0xEEE6, tgc_ku 0xEEFD, tgc_kuu 0xEF14.
     */
    public static final char tgc_k = '\uEEB8';
    public static final char tgc_ng = '\uEEB9';
    public static final char tgc_c = '\uEEBA';
    public static final char tgg_j = '\uEEBB';
    public static final char tgc_ny = '\uEEBC';
    public static final char tgc_tt = '\uEEBD';
    public static final char tgc_nn = '\uEEBE';
    public static final char tgc_t = '\uEEBF';
    public static final char tgc_nnn = '\uEEC1';
    public static final char tgc_p = '\uEEC2';
    public static final char tgc_m = '\uEEC3';
    public static final char tgc_y = '\uEEC4';
    public static final char tgc_r = '\uEEC5';
    public static final char tgc_rr = '\uEEC6';
    public static final char tgc_l = '\uEEC7';
    public static final char tgc_ll = '\uEEC8';
    public static final char tgc_lll = '\uEEC9';
    public static final char tgc_v = '\uEECA';
    public static final char tgg_sh = '\uEECB';
    public static final char tgg_ss = '\uEECC';
    public static final char tgg_s = '\uEECD';
    public static final char tgg_h = '\uEECE';
    /**
     * Although declared last, tgc_n takes the block's ninth slot, 0xEEC0, between tgc_t 0xEEBF and
     * tgc_nnn 0xEEC1.
     */
    public static final char tgc_n = '\uEEC0';

    /**
     * Same consonant order as the block above, shifted by 0x17: tgc_ti 0xEED6 = tgc_t 0xEEBF +
     * 0x17.
     */
    public static final char tgc_ki = '\uEECF';
    public static final char tgc_ngi = '\uEED0';
    public static final char tgc_ci = '\uEED1';
    public static final char tgg_ji = '\uEED2';
    public static final char tgc_nyi = '\uEED3';
    public static final char tgc_tti = '\uEED4';
    public static final char tgc_nni = '\uEED5';
    public static final char tgc_ti = '\uEED6';
    public static final char tgc_ni = '\uEED7';
    public static final char tgc_nnni = '\uEED8';
    public static final char tgc_pi = '\uEED9';
    public static final char tgc_mi = '\uEEDA';
    public static final char tgc_yi = '\uEEDB';
    public static final char tgc_ri = '\uEEDC';
    public static final char tgc_rri = '\uEEDD';
    public static final char tgc_li = '\uEEDE';
    public static final char tgc_lli = '\uEEDF';
    public static final char tgc_llli = '\uEEE0';
    public static final char tgc_vi = '\uEEE1';
    public static final char tgg_shi = '\uEEE2';
    public static final char tgg_ssi = '\uEEE3';
    public static final char tgg_si = '\uEEE4';
    public static final char tgg_hi = '\uEEE5';

    public static final char tgc_ku = '\uEEFD';
    public static final char tgc_ngu = '\uEEFE';
    public static final char tgc_cu = '\uEEFF';
    public static final char tgg_ju = '\uEF00';
    public static final char tgc_nyu = '\uEF01';
    public static final char tgc_ttu = '\uEF02';
    public static final char tgc_nnu = '\uEF03';
    public static final char tgc_tu = '\uEF04';
    public static final char tgc_nu = '\uEF05';
    public static final char tgc_nnnu = '\uEF06';
    public static final char tgc_pu = '\uEF07';
    public static final char tgc_mu = '\uEF08';
    public static final char tgc_yu = '\uEF09';
    public static final char tgc_llu = '\uEF0D';
    public static final char tgg_shu = '\uEF10';
    public static final char tgg_ssu = '\uEF11';
    public static final char tgg_su = '\uEF12';
    public static final char tgg_hu = '\uEF13';

    public static final char tgc_kuu = '\uEF14';
    public static final char tgc_nguu = '\uEF15';
    public static final char tgc_cuu = '\uEF16';
    public static final char tgg_juu = '\uEF17';
    public static final char tgc_nyuu = '\uEF18';
    public static final char tgc_ttuu = '\uEF19';
    public static final char tgc_nnuu = '\uEF1A';
    public static final char tgc_tuu = '\uEF1B';
    public static final char tgc_nuu = '\uEF1C';
    public static final char tgc_nnnuu = '\uEF1D';
    public static final char tgc_puu = '\uEF1E';
    public static final char tgc_muu = '\uEF1F';
    public static final char tgc_yuu = '\uEF20';
    public static final char tgc_lluu = '\uEF24';
    public static final char tgg_shuu = '\uEF27';
    public static final char tgg_ssuu = '\uEF28';
    public static final char tgg_suu = '\uEF29';
    public static final char tgg_huu = '\uEF2A';

    /**
     * By value, the ii block sits between the i and u blocks at 0xEEE6–0xEEFC, even though it is
     * declared after both u blocks.
     */
    public static final char tgc_kii = '\uEEE6';
    public static final char tgc_ngii = '\uEEE7';
    public static final char tgc_cii = '\uEEE8';
    public static final char tgg_jii = '\uEEE9';
    public static final char tgc_nyii = '\uEEEA';
    public static final char tgc_ttii = '\uEEEB';
    public static final char tgc_nnii = '\uEEEC';
    public static final char tgc_tii = '\uEEED';
    public static final char tgc_nii = '\uEEEE';
    public static final char tgc_nnnii = '\uEEEF';
    public static final char tgc_pii = '\uEEF0';
    public static final char tgc_mii = '\uEEF1';
    public static final char tgc_yii = '\uEEF2';
    public static final char tgc_rii = '\uEEF3';
    public static final char tgc_rrii = '\uEEF4';
    public static final char tgc_lii = '\uEEF5';
    public static final char tgc_llii = '\uEEF6';
    public static final char tgc_lllii = '\uEEF7';
    public static final char tgc_vii = '\uEEF8';
    public static final char tgg_shii = '\uEEF9';
    public static final char tgg_ssii = '\uEEFA';
    public static final char tgg_sii = '\uEEFB';
    public static final char tgg_hii = '\uEEFC';

    /**
     * These are Private Use Area values 0xEF44 and 0xEF45, distinct from the Unicode joiners
     * U+200C and U+200D, so a comparison against one of them never matches a real joiner.
     */
    public static final char ZWNJ_visible = '\uEF44';

    public static final char ZWJ_visible = '\uEF45';

    public static final char tgg_x = '\uEF2C';
    public static final char tgv_q = '\u0B83';

    public static final char tgg_xa = '\uEF2B';

    public static final char tgg_xi = '\uEF2D';
    public static final char tgg_xii = '\uEF2E';
    public static final char tgg_xu = '\uEF2F';
    public static final char tgg_xuu = '\uEF30';

    public static final char tgg_sri_2 = '\uEF32';

    /**
     * This field lies outside both the Tamil block and the Private Use Area, in Unicode's currency
     * symbols range (U+20A0–U+20CF); 0x20B9 would fit a char without the cast.
     */
    public static final char uni20B9_rupee = (char) 0x20B9;

    /**
     * Int literals such as 0x0BF0 are allowed for a char field because they are constants within 0
     * to 0xFFFF. They sit right after tgn_9, so code that subtracts tgn_0 must first check c <=
     * tgn_9, or tgn_10 would give 10.
     */
    public static final char tgn_10 = 0x0BF0;
    public static final char tgn_100 = 0x0BF1;
    public static final char tgn_1000 = 0x0BF2;

    public static final char tgn_1 = 0x0BE7;
    public static final char tgn_3 = 0x0BE9;
    public static final char tgn_4 = 0x0BEA;
    public static final char tgn_6 = 0x0BEC;
    public static final char tgn_7 = 0x0BED;
    public static final char tgn_8 = 0x0BEE;

    /**
     * tgs_day through tgs_credit take 0x0BF3–0x0BF7, and tgs_asabove 0x0BF8, tgs_rupee 0x0BF9 and
     * tgs_number 0x0BFA follow, making 0x0BF3–0x0BFA one unbroken run of symbol fields.
     */
    public static final char tgs_day = 0x0BF3;
    public static final char tgs_month = 0x0BF4;
    public static final char tgs_year = 0x0BF5;

    public static final char tgs_debit = 0x0BF6;
    public static final char tgs_credit = 0x0BF7;

    public static final char tgs_rupee = 0x0BF9;

    /**
     * The independent vowels span tgv_a 0x0B85 to tgv_au 0x0B94, but a range test over that span
     * also admits 0x0B8B–0x0B8D and 0x0B91, which have no field here.
     */
    public static final char tgv_i = 0x0B87;
    public static final char tgv_ii = 0x0B88;
    public static final char tgv_u = 0x0B89;
    public static final char tgv_uu = 0x0B8A;
    public static final char tgv_e = 0x0B8E;
    public static final char tgv_ee = 0x0B8F;
    public static final char tgv_ai = 0x0B90;
    public static final char tgv_o = 0x0B92;
    public static final char tgv_oo = 0x0B93;
    public static final char tgv_au = 0x0B94;
    public static final char tgv_aa = 0x0B86;

    /**
     * With tgm_aa 0x0BBE, tgm_i 0x0BBF, tgm_u 0x0BC1 and tgm_uu 0x0BC2, this value completes a
     * contiguous run of vowel-sign fields from 0x0BBE to 0x0BC2.
     */
    public static final char tgm_ii = 0x0BC0;

}
