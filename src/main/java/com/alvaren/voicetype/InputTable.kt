package com.alvaren.voicetype

/**
 * 一張輸入法表。
 */
interface InputTable {
    val displayName: String
    val size: Int

    /** 這張表認得的按鍵。*/
    val keys: Set<Char>

    /** 按鍵上要顯示的標籤。*/
    fun label(key: Char): String?

    /** 依字碼取前 [limit] 個候選字／詞。字碼為空時回傳空清單。*/
    fun candidates(code: String, limit: Int = 60): List<String>

    /** 這個字的字碼，查不到時回傳 null。*/
    fun codeFor(ch: Char): String?

    /** 釋放檔案、資料庫或記憶體資源。 */
    fun close()
}
