/*
 * Lists the two creation modes, each carrying a title and subtitle string.
 */
package com.obvimex.PhotoColoursL

enum class CreationMode(
    val title: String,
    val subtitle: String,
) {
    VitreousPalette(
        title = "照片色盘",
        subtitle = "从照片中提取 6 个主色，生成通透细腻的色盘卡片。"
    ),
    DynamicCard(
        title = "灵动卡片",
        subtitle = "自动识别普通照片或实况照片，生成可编辑、可导出的动态卡片。"
    ),
}
