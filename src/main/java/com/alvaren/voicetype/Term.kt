package com.alvaren.voicetype

/**
 * 术语表条目。`id` 是条目标识，其余字段是使用态：
 * - [match]：匹配方式，默认 `"tone"`。
 * - [enabled]：纳入纠正的开关。
 * - [deleted]：墓碑标记。
 * - [updatedAt]：更新时间。
 */
data class Term(
    val id: String,
    val text: String,
    val aliases: List<String> = emptyList(),
    val match: String = "tone",
    val enabled: Boolean = true,
    val deleted: Boolean = false,
    val updatedAt: String,
)
