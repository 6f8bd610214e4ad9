/*
 * Lists the seven screens the app can show, one value each.
 */
package ru.tellera.gestaltlectory

internal enum class Screen { Catalog, Detail, Reader, Archive, Offline, About, News }
