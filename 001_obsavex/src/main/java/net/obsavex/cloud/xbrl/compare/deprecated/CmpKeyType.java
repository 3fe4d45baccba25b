package net.obsavex.cloud.xbrl.compare.deprecated;

/**
 * 关键重要科目
 */
public enum CmpKeyType{
    /**
     * How the key columns of a row are chosen.
     */
    Unkown,
    No,//全部科目作为关键科目
    FirstNonNumericItem,//第一个非数字科目（即标题行）作为关键科目
    SpecifiedAndNo,//指定的关键科目+全部科目
    SpedifiedAndFirst//指定的关键科目+第一个非数字科目
}
