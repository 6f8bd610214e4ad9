@file:Suppress("ktlint:standard:filename", "ktlint:standard:function-naming")

package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by the MainActivity screens.
internal object StaticContent {
    /**
     * Like most of the RowScope labels here, it sets only the text. Font size and color therefore
     * come from LocalTextStyle and LocalContentColor where it is placed, and a Material button
     * sets these for its content. ListenLabel and ReadLabel differ because they override fontSize.
     */
    internal val GotItLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Понятно"
        )
    }

    /**
     * Takes no receiver, unlike the labels and list items. It can therefore go into a slot that
     * offers neither RowScope nor LazyItemScope. SearchHelpText has the same receiver-less type.
     */
    internal val SearchHelpTitle: @Composable () -> Unit = {
        Text(
            text = "Как искать"
        )
    }

    /**
     * The two string pieces are joined with +, so the trailing space of the first piece keeps the
     * sentences apart. The example query has three words, which is the most the text allows.
     */
    internal val SearchHelpText: @Composable () -> Unit = {
        Text(
            text = "Можно вводить до трех слов через пробел. Поиск идет по частичному совпадению. " +
                "Например: петр 2015 инт — найдет лекции Петрова на интенсивах 2015 года. Экспериментируйте."
        )
    }

    internal val FindLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Найти"
        )
    }

    internal val RandomLectureLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Случайная лекция"
        )
    }

    internal val RefreshDataLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Обновить данные"
        )
    }

    /**
     * onSurfaceVariant is read from MaterialTheme each time the item is composed, so the muted
     * color follows the current theme. ArchiveEmptyText, OfflineEmptyText and NewsErrorText use
     * the same color.
     */
    internal val NoLecturesFound: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Лекции не найдены",
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * This spacer is identical to ArchiveEndSpacer, OfflineEndSpacer and NewsEndSpacer, but each
     * is its own instance. Editing one leaves the others unchanged.
     */
    internal val ListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .height(12.dp)
        )
    }

    internal val DetailBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Назад"
        )
    }

    /**
     * Both 18.sp labels, ListenLabel and ReadLabel, should keep the same size so the two main
     * actions look matched.
     */
    internal val ListenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Слушать",
            fontSize = 18.sp
        )
    }

    internal val ReadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Читать",
            fontSize = 18.sp
        )
    }

    internal val DeleteOfflineCopyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить офлайн-копию"
        )
    }

    internal val SourceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Источник"
        )
    }

    /**
     * Section headers ArchiveHeader and OfflineHeader share padding, size and weight. Keep them in step so the two
     * sections align.
     */
    internal val ArchiveHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Архив прослушивания",
            modifier = Modifier.padding(
                horizontal = 18.dp,
                vertical = 12.dp
            ),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Has only the 18.dp horizontal padding that ArchiveHeader also uses, and no vertical padding
     * of its own, so its left edge lines up with the header text.
     */
    internal val ArchiveEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Здесь появятся лекции, которые вы начали слушать.",
            modifier = Modifier.padding(horizontal = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val ArchiveEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .height(12.dp)
        )
    }

    internal val OfflineHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Скачанные лекции",
            modifier = Modifier.padding(
                horizontal = 18.dp,
                vertical = 12.dp
            ),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same padding and color as ArchiveEmptyText, so the empty states of the two sections look
     * alike.
     */
    internal val OfflineEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Здесь будут лекции, сохраненные для прослушивания и чтения без интернета.",
            modifier = Modifier.padding(horizontal = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val OpenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Открыть"
        )
    }

    internal val DeleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить"
        )
    }

    internal val OfflineEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .height(12.dp)
        )
    }

    /**
     * Same text as DetailBackLabel, but a separate slot, so each screen's back button can change
     * on its own.
     */
    internal val BackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Назад"
        )
    }

    internal val RefreshLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Обновить"
        )
    }

    /**
     * No progress value is given, so CircularProgressIndicator is the indeterminate kind and keeps
     * spinning while it stays in the composition. Its size is fixed at 24.dp.
     */
    internal val NewsLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .size(24.dp)
        )
    }

    /**
     * Sets no padding, unlike NoLecturesFound and the empty texts of the two sections.
     */
    internal val NewsErrorText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Не удалось обновить новости. Попробуйте позже.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Uses the default text color, not the onSurfaceVariant that NewsErrorText uses.
     */
    internal val NoNewsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Пока новостей нет."
        )
    }

    internal val DetailsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Подробнее"
        )
    }

    internal val NewsEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .height(12.dp)
        )
    }

    internal val PrivacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Политика конфиденциальности"
        )
    }
}
