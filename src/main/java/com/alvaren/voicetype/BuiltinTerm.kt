package com.alvaren.voicetype

/**
 * 內建詞條的資料結構：詞的文字與它允許的唸法。
 *
 * 一個詞可能有多種唸法，[sounds] 收齊這些唸法。
 */
data class BuiltinTerm(
    val text: String,
    /** 該詞允許的唸法，每種唸法是一組音節。 */
    val sounds: List<List<String>>,
)
