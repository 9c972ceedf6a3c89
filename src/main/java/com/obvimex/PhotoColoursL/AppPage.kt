/*
 * Names the two pages the app can show: Workspace, ModePicker.
 */
package com.obvimex.PhotoColoursL

enum class AppPage {
    Workspace,
    ModePicker
}
