/*
 * Pairs a page number with the label shown for it.
 */
package ru.tellera.gestaltlectory

private data class PageButton(val page: Int, val label: String)
