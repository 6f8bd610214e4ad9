@file:Suppress("ktlint:standard:filename", "ktlint:standard:function-naming")

package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by the MainActivity screens.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each value is created once with the object, so a slot that receives it gets the same
     * instance on every recomposition. RowScope receivers match the content slots of Material3
     * buttons.
     */
    internal val `lambda$_986908060`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Понятно"
        )
    }

    internal val `lambda$1117924989`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Как искать"
        )
    }

    /**
     * This hint describes the search rules: up to three words and partial matching. If search
     * behaviour changes, this text needs to change with it.
     */
    internal val `lambda$_1195880228`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Можно вводить до трех слов через пробел. Поиск идет по частичному совпадению. " +
                "Например: петр 2015 инт — найдет лекции Петрова на интенсивах 2015 года. Экспериментируйте."
        )
    }

    internal val `lambda$_1404312805`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Найти"
        )
    }

    internal val `lambda$_1781665731`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Случайная лекция"
        )
    }

    internal val `lambda$1340399964`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Обновить данные"
        )
    }

    /**
     * The colour is read from MaterialTheme while composing, not when the object is created, so a
     * theme change still applies.
     */
    internal val `lambda$1780687551`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Лекции не найдены",
            modifier = androidx.compose.ui.Modifier.padding(18.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * This spacer is identical to the ones at 121, 160 and 205, but each is its own instance.
     * Editing one leaves the others unchanged.
     */
    internal val `lambda$_1955532294`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier
                .height(12.dp)
        )
    }

    internal val `lambda$1021754023`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Назад"
        )
    }

    /**
     * Both 18.sp labels, here and at 82, should keep the same size so the two main actions look
     * matched.
     */
    internal val `lambda$873839920`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Слушать",
            fontSize = 18.sp
        )
    }

    internal val `lambda$_478542539`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Читать",
            fontSize = 18.sp
        )
    }

    internal val `lambda$1919588691`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Удалить офлайн-копию"
        )
    }

    internal val `lambda$56992561`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Источник"
        )
    }

    /**
     * Section headers here and at 128 share padding, size and weight. Keep them in step so the two
     * sections align.
     */
    internal val `lambda$_406092823`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Архив прослушивания",
            modifier = androidx.compose.ui.Modifier.padding(
                horizontal = 18.dp,
                vertical = 12.dp
            ),
            fontSize = 22.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }

    internal val `lambda$1361809774`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Здесь появятся лекции, которые вы начали слушать.",
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 18.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$700607762`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier
                .height(12.dp)
        )
    }

    internal val `lambda$1157268239`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Скачанные лекции",
            modifier = androidx.compose.ui.Modifier.padding(
                horizontal = 18.dp,
                vertical = 12.dp
            ),
            fontSize = 22.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }

    internal val `lambda$570244074`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Здесь будут лекции, сохраненные для прослушивания и чтения без интернета.",
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 18.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$391343347`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Открыть"
        )
    }

    internal val `lambda$838816318`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Удалить"
        )
    }

    internal val `lambda$_1423575098`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier
                .height(12.dp)
        )
    }

    /**
     * Same text as the label at 69, but a separate slot, so each screen's back button can change
     * on its own.
     */
    internal val `lambda$_1258413396`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Назад"
        )
    }

    internal val `lambda$1467817059`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Обновить"
        )
    }

    /**
     * Fixed at 24.dp so the spinner stays small inside a list item rather than taking its own
     * default size.
     */
    internal val `lambda$204132966`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.CircularProgressIndicator(
            modifier = androidx.compose.ui.Modifier
                .size(24.dp)
        )
    }

    internal val `lambda$566988317`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Не удалось обновить новости. Попробуйте позже.",
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$_1256198946`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Пока новостей нет."
        )
    }

    internal val `lambda$_1307196345`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Подробнее"
        )
    }

    internal val `lambda$1154012482`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier
                .height(12.dp)
        )
    }

    internal val `lambda$_1011072920`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Политика конфиденциальности"
        )
    }
}
