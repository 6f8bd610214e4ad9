/*
 * Three display states of the player panel, from expanded to closed.
 */
package ru.tellera.gestaltlectory

private enum class PlayerPanelState { Expanded, Collapsed, Closed }
