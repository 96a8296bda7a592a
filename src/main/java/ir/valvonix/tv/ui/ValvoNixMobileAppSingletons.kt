/*
 * Holds a fixed set of composable snippets as properties of one internal object: button labels,
 * dialog titles and messages, text field labels, glyph icons and list headers, mostly Persian
 * text. None of them reads state or takes arguments, so a caller passes a property straight into a
 * slot such as a button's content, a dialog's title or text, or a lazy list or grid item. The
 * receiver type of each property decides which slots accept it. Several entries render the same
 * text yet remain separate values, so editing one leaves the others unchanged.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.valvonix.tv.R

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ValvoNixMobileAppSingletons {
    /**
     * The RowScope receiver fits slots that lay content out in a row, such as Material 3 button
     * content; a RowScope lambda cannot be passed where a plain () -> Unit is expected, and the
     * reverse also fails.
     */
    internal val `lambda$813850403`: @Composable RowScope.() -> Unit = {
        Text("بعداً")
    }

    /**
     * No receiver, so this fits generic slots like a dialog title; this one announces that a new
     * update is ready.
     */
    internal val `lambda$1750883390`: @Composable () -> Unit = {
        Text("بروزرسانی جدید آماده است")
    }

    /**
     * The exit label gets a fixed ARGB color, while the cancel label below sets none and takes
     * whatever content color its slot provides.
     */
    internal val `lambda$1877902406`: @Composable RowScope.() -> Unit = {
        Text("خروج", color = Color(0xFFFF7777))
    }

    internal val `lambda$-172506492`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$807960991`: @Composable () -> Unit = {
        Text("خروج از برنامه")
    }

    internal val `lambda$1930240190`: @Composable () -> Unit = {
        Text("آیا می\u200cخواهید از برنامه خارج شوید؟")
    }

    internal val `lambda$1564681140`: @Composable RowScope.() -> Unit = {
        Text("دادن مجوز پوشه Subtitles", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-614260987`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$366206496`: @Composable () -> Unit = {
        Text("مجوز زیرنویس MX Player")
    }

    /**
     * Column stacks the three lines with 9 dp between them and aligns them to the start edge,
     * which follows the current layout direction.
     */
    internal val `lambda$1488485695`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
            Text("برای اینکه MX Player زیرنویس را خودکار پیدا کند، فقط یک\u200cبار به پوشه زیر مجوز بدهید:")
            // The path appears only as display text in Orange; nothing here opens, checks or
            // grants access to it.
            Text("/storage/emulated/0/Subtitles", color = Orange, fontWeight = FontWeight.Bold)
            Text("در صفحه بعد وارد حافظه داخلی شوید، پوشه Subtitles را باز کنید و دکمه «استفاده از این پوشه» را بزنید.")
        }
    }

    /**
     * height fixes the logo at 43 dp, while widthIn only caps its width at 92 dp; ContentScale.Fit
     * scales the whole drawable to fit inside those bounds without cropping.
     */
    internal val `lambda$-1971631022`: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.valvonix_logo),
            "ValvoNix",
            modifier =
                Modifier
                    .height(43.dp)
                    .widthIn(max = 92.dp),
            contentScale = ContentScale.Fit,
        )
    }

    /**
     * The Box centers a 23 dp bell. tint White recolors the drawable, and the second argument is
     * the content description read by accessibility services.
     */
    internal val `lambda$-1610916916`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painterResource(R.drawable.ic_notification_bell),
                "اعلان\u200cها",
                modifier = Modifier.size(23.dp),
                tint = Color.White,
            )
        }
    }

    /**
     * These sign-in action labels set Black text explicitly; labels without a color take the
     * content color supplied by the enclosing slot.
     */
    internal val `lambda$-1812419500`: @Composable RowScope.() -> Unit = {
        Text("دریافت کد ورود", color = Color.Black)
    }

    internal val `lambda$-47186005`: @Composable RowScope.() -> Unit = {
        Text("بازکردن صفحه تأیید کد", color = Color.Black)
    }

    internal val `lambda$-87677335`: @Composable RowScope.() -> Unit = {
        Text("دریافت کد جدید")
    }

    internal val `lambda$1363635600`: @Composable RowScope.() -> Unit = {
        Text("ایجاد حساب کاربری", color = Color.Black)
    }

    /**
     * A single ‹ glyph at 30 sp in white; an identical copy appears further down as a separate
     * value.
     */
    internal val `lambda$-308265426`: @Composable () -> Unit = {
        Text("‹", color = Color.White, fontSize = 30.sp)
    }

    internal val `lambda$1590180784`: @Composable RowScope.() -> Unit = {
        Text("رفتن به صفحه خرید", color = Orange, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1659828658`: @Composable RowScope.() -> Unit = {
        Text("بعداً")
    }

    internal val `lambda$-1721056969`: @Composable () -> Unit = {
        Text("حساب کاربری ایجاد شد")
    }

    internal val `lambda$-1686233032`: @Composable () -> Unit = {
        Text("برای دسترسی به فیلم\u200cها و سریال\u200cها باید اشتراک تهیه کنید.")
    }

    /**
     * fillMaxWidth stretches the text across the row and TextAlign.Right pins it to the right edge
     * whatever the layout direction. The ▾ glyph trails the words, and the double space before it
     * is part of the string.
     */
    internal val `lambda$1248310906`: @Composable RowScope.() -> Unit = {
        Text(text = "استفاده از نام کاربری قبلی  ▾", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
    }

    internal val `lambda$1780080979`: @Composable () -> Unit = {
        Text("نام کاربری")
    }

    internal val `lambda$-1253382084`: @Composable () -> Unit = {
        Text("رمز عبور")
    }

    /**
     * Orange text marks this refresh action; the same label and color are repeated further down as
     * an independent value.
     */
    internal val `lambda$1378491093`: @Composable RowScope.() -> Unit = {
        Text("تازه\u200cسازی", color = Orange)
    }

    internal val `lambda$-131102885`: @Composable () -> Unit = {
        Text("کد امنیتی چهاررقمی")
    }

    internal val `lambda$635787453`: @Composable RowScope.() -> Unit = {
        Text("ورود", color = Color.Black)
    }

    /**
     * Each delete confirmation label in this object uses the ARGB value 0xFFFF6565, which differs
     * from the 0xFFFF7777 used for exit and logout; changing the shade means editing every copy.
     */
    internal val `lambda$-1421621976`: @Composable RowScope.() -> Unit = {
        Text("حذف", color = Color(0xFFFF6565))
    }

    internal val `lambda$907358566`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-908467327`: @Composable () -> Unit = {
        Text("حذف از ادامه تماشا")
    }

    internal val `lambda$502228770`: @Composable RowScope.() -> Unit = {
        Text("حذف", color = Color(0xFFFF6565))
    }

    internal val `lambda$1108003552`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-1879357509`: @Composable () -> Unit = {
        Text("حذف از لیست تماشا")
    }

    /**
     * Grid header: fillMaxWidth fills the width the grid gives this item, 4 dp of bottom padding
     * separates it from the cells below, and FontWeight.Black is the heaviest standard weight.
     */
    internal val `lambda$-390309041`: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "لیست تماشا",
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * Previous and next labels come as a pair of RowScope lambdas for two separate buttons.
     */
    internal val `lambda$126632597`: @Composable RowScope.() -> Unit = {
        Text("قبلی")
    }

    internal val `lambda$-114169204`: @Composable RowScope.() -> Unit = {
        Text("بعدی")
    }

    internal val `lambda$-1694727376`: @Composable () -> Unit = {
        Text("مرتب\u200cسازی")
    }

    internal val `lambda$1289728247`: @Composable () -> Unit = {
        Text("همه ژانرها")
    }

    internal val `lambda$2143162370`: @Composable RowScope.() -> Unit = {
        Text(text = "بستن")
    }

    /**
     * fillMaxWidth together with TextAlign.Center centers the year picker title across its whole
     * slot rather than within the text's own width.
     */
    internal val `lambda$1363541019`: @Composable () -> Unit = {
        Text(text = "انتخاب سال", color = Color.White, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    internal val `lambda$-1606832985`: @Composable RowScope.() -> Unit = {
        Text("همه سال\u200cها", color = Color.White)
    }

    internal val `lambda$-131817602`: @Composable RowScope.() -> Unit = {
        Text(text = "بازگشت")
    }

    /**
     * Both genre headers center their title in a Box at 17 sp; they differ only in text and color,
     * with movies in Orange and series in a fixed ARGB value.
     */
    internal val `lambda$-275339438`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Text(text = "ژانر فیلم\u200cها", color = Orange, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
    }

    internal val `lambda$-810085701`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Text(text = "ژانر سریال\u200cها", color = Color(0xFF65B5FF), fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
    }

    /**
     * Grid item telling the user that genres have not been received yet and to press reload,
     * padded 16 dp on every side in light gray.
     */
    internal val `lambda$-1195566055`: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "ژانرها هنوز دریافت نشده\u200cاند. «بارگذاری مجدد» را بزنید.",
            modifier = Modifier.padding(16.dp),
            color = Color.LightGray,
        )
    }

    /**
     * This field label and the one two entries below render the same text but are distinct values.
     */
    internal val `lambda$231740418`: @Composable () -> Unit = {
        Text("نام فیلم یا سریال")
    }

    internal val `lambda$-653893672`: @Composable RowScope.() -> Unit = {
        Text("جست\u200cوجو", color = Color.Black)
    }

    internal val `lambda$527893437`: @Composable () -> Unit = {
        Text("نام فیلم یا سریال")
    }

    internal val `lambda$-1815590608`: @Composable RowScope.() -> Unit = {
        Text("پاک\u200cکردن فیلترها")
    }

    /**
     * Bold black text for the show-results action, next to the plain clear-filters and
     * edit-filters labels.
     */
    internal val `lambda$-1417695826`: @Composable RowScope.() -> Unit = {
        Text(text = "نمایش نتایج", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-758602136`: @Composable RowScope.() -> Unit = {
        Text("ویرایش فیلترها")
    }

    internal val `lambda$1957785634`: @Composable RowScope.() -> Unit = {
        Text(text = "تأیید")
    }

    internal val `lambda$-1998894112`: @Composable RowScope.() -> Unit = {
        Text("همه")
    }

    /**
     * The ▶ and ↗ marks are plain characters inside the label strings, not separate icons, so they
     * follow the text's size and color.
     */
    internal val `lambda$-1808103259`: @Composable RowScope.() -> Unit = {
        Text(text = "▶  پخش آنلاین", fontWeight = FontWeight.Black)
    }

    /**
     * maxLines = 1 at 11 sp keeps the resume label on one line; longer text is cut off instead of
     * wrapping.
     */
    internal val `lambda$1803015838`: @Composable RowScope.() -> Unit = {
        Text("ادامه پخش", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }

    internal val `lambda$2010992966`: @Composable RowScope.() -> Unit = {
        Text("خرید یا تمدید اشتراک", fontWeight = FontWeight.Black)
    }

    internal val `lambda$1001561090`: @Composable RowScope.() -> Unit = {
        Text(text = "↗  پخش با پلیر دیگر", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1639581688`: @Composable RowScope.() -> Unit = {
        Text(text = "▶  پخش آنلاین", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-104218166`: @Composable RowScope.() -> Unit = {
        Text(text = "از ابتدا", color = Color.Black)
    }

    internal val `lambda$-161856436`: @Composable RowScope.() -> Unit = {
        Text(text = "ادامه پخش")
    }

    internal val `lambda$1655475223`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$2069725943`: @Composable RowScope.() -> Unit = {
        Text("حذف", color = Color(0xFFFF6565))
    }

    internal val `lambda$2089267065`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    /**
     * Title and message pair for the delete-notification dialog; its buttons reuse the same delete
     * and cancel pattern as the watch-list dialogs above.
     */
    internal val `lambda$745974590`: @Composable () -> Unit = {
        Text("حذف اعلان")
    }

    internal val `lambda$755745151`: @Composable () -> Unit = {
        Text("این اعلان حذف شود؟")
    }

    /**
     * Header for a lazy list rather than a grid, at 23 sp against the 22 sp of the grid header
     * above.
     */
    internal val `lambda$1158882240`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "اعلان\u200cها",
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            color = Color.White,
            fontSize = 23.sp,
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * A compact 10 sp delete label in the exit color, separate from the larger delete confirmation
     * labels.
     */
    internal val `lambda$-107910763`: @Composable RowScope.() -> Unit = {
        Text("حذف اعلان", color = Color(0xFFFF7777), fontSize = 10.sp)
    }

    internal val `lambda$1562928172`: @Composable RowScope.() -> Unit = {
        Text("حذف", color = Color(0xFFFF6565))
    }

    internal val `lambda$-1328169938`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$524584115`: @Composable () -> Unit = {
        Text("حذف دانلود")
    }

    internal val `lambda$-65713871`: @Composable RowScope.() -> Unit = {
        Text("پوشه دانلود")
    }

    /**
     * Media controls are text glyphs rather than drawables, so fontSize sets their size: 20 sp for
     * this play mark, 18 sp for pause and the second play mark, 16 sp for stop.
     */
    internal val `lambda$326762797`: @Composable () -> Unit = {
        Text("▶", color = Orange, fontSize = 20.sp)
    }

    internal val `lambda$631655190`: @Composable () -> Unit = {
        Text("Ⅱ", color = Orange, fontSize = 18.sp)
    }

    internal val `lambda$1647875317`: @Composable () -> Unit = {
        Text("▶", color = Orange, fontSize = 18.sp)
    }

    internal val `lambda$-1630871852`: @Composable () -> Unit = {
        Text("■", color = Color(0xFFFFB15C), fontSize = 16.sp)
    }

    /**
     * The ⌫ glyph at 19 sp in the exit color acts as a delete control drawn as text.
     */
    internal val `lambda$228311976`: @Composable () -> Unit = {
        Text("⌫", color = Color(0xFFFF7777), fontSize = 19.sp)
    }

    internal val `lambda$-1774760662`: @Composable () -> Unit = {
        Text("‹", color = Color.White, fontSize = 30.sp)
    }

    internal val `lambda$681864382`: @Composable RowScope.() -> Unit = {
        Text("تازه\u200cسازی", color = Orange)
    }

    /**
     * Logout confirmation labels; the destructive action reuses the 0xFFFF7777 exit color.
     */
    internal val `lambda$429340606`: @Composable RowScope.() -> Unit = {
        Text("تأیید خروج")
    }

    internal val `lambda$-1936931076`: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    internal val `lambda$-695500681`: @Composable RowScope.() -> Unit = {
        Text("خروج از حساب کاربری", color = Color(0xFFFF7777))
    }

    /**
     * This item emits two Text nodes directly, with no Column around them; the 5 dp top padding on
     * the second is the only spacing the snippet adds between them.
     */
    internal val `lambda$-1390787648`: @Composable LazyItemScope.() -> Unit = {
        Text("راهنمای اپ موبایل احسان\u200cفیلم", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
        Text(
            "همه بخش\u200cها برای لمس و نمایش عمودی گوشی طراحی شده\u200cاند.",
            modifier = Modifier.padding(top = 5.dp),
            color = Color(0xFF9FA6B2),
        )
    }
}
