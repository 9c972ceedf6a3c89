/*
 * Two legal document kinds, each carrying its display title.
 */
package com.obvimex.PhotoColoursL

enum class LegalDocumentType(val title: String) {
    UserAgreement("用户协议"),
    PrivacyPolicy("隐私政策")
}
