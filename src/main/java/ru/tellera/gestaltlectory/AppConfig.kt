/*
 * Holds about text in two forms, plain and HTML, each defaulting to an empty string.
 */
package ru.tellera.gestaltlectory

data class AppConfig(
    val aboutText: String = "",
    val aboutHtml: String = ""
)
