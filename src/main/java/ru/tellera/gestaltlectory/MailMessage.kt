package ru.tellera.gestaltlectory

/** Сообщение переписки; [fromAdmin] — отправлено администратором. */
data class MailMessage(
    val id: Long,
    val fromAdmin: Boolean,
    val body: String,
    val createdAt: String,
)
