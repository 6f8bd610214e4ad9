/*
 * Exception without a message, used to mark a cancelled download.
 */
package ru.tellera.gestaltlectory

class DownloadCancelled : Exception()
