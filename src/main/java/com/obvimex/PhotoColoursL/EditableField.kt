/*
 * Lists the two editable card text fields, each carrying an editor heading, placeholder and hint
 * string.
 */
package com.obvimex.PhotoColoursL

enum class EditableField(
    val editorTitle: String,
    val placeholder: String,
    val hint: String
) {
    Title(
        editorTitle = "编辑地点",
        placeholder = "地点",
        hint = "修改卡片上的地点文字"
    ),
    Subtitle(
        editorTitle = "编辑时间",
        placeholder = "时间",
        hint = "修改卡片上的时间文字"
    )
}
