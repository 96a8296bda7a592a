package ir.valvonix.tv.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import ir.valvonix.tv.BuildConfig
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.FilterOption
import ir.valvonix.tv.data.OfflineDownload
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.UserNotification
import ir.valvonix.tv.data.matchesEpisode
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.download.PublicDownload
import ir.valvonix.tv.download.PublicDownloadStore
import ir.valvonix.tv.ui.ValvoNixMobileAppSingletons as S
import ir.valvonix.tv.ui.theme.DeepBlack
import ir.valvonix.tv.ui.theme.SoftWhite
import ir.valvonix.tv.update.AppUpdateInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Purchase page state, shared by the login prompt, the detail page and the profile. */
private class PurchaseUi(private val scope: CoroutineScope) {
    val busy = mutableStateOf(false)
    val error = mutableStateOf("")
    val url = mutableStateOf("")
    val open = mutableStateOf(false)

    fun start(serverDomain: String, token: String) {
        scope.launch { runPurchaseRequest(busy, error, serverDomain, token, url, open) }
    }
}

/** App update state; the check and the download outlive the settings page that starts them. */
private class UpdateUi(private val scope: CoroutineScope) {
    val checking = mutableStateOf(false)
    val status = mutableStateOf("")
    val progress = mutableStateOf(-1)
    val info = mutableStateOf<AppUpdateInfo?>(null)
    val downloading = mutableStateOf(false)
    val downloadStatus = mutableStateOf("")
    val dialog = mutableStateOf(false)

    fun check(serverDomain: String) {
        scope.launch {
            runAppUpdateCheck(checking, status, progress, serverDomain, "android_mobile", info)
            dialog.value = info.value?.available == true
        }
    }

    fun download(context: Context) {
        val update = info.value ?: return
        scope.launch { AutomaticUpdateDownload(downloading, downloadStatus, context, update).invoke() }
    }
}

/** Pages shown over the current one; MainPage has no entry for them. */
private enum class Overlay { NONE, NOTIFICATIONS, DOWNLOADS }

@Composable
fun ValvoNixMobileApp(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    val externalPlayerPrefs = remember { appContext.getSharedPreferences("ef_external_player", Context.MODE_PRIVATE) }
    val pendingExternalSelection = remember { mutableStateOf<PlaybackSelection?>(null) }
    val showMxSubtitlePermissionDialog = remember { mutableStateOf(false) }
    val playExternal = remember {
        RequestExternalPlaybackRef(externalPlayerPrefs, scope, appContext, pendingExternalSelection, showMxSubtitlePermissionDialog)
    }
    // A new session starts without the previous one's purchase error.
    val purchase = remember(state.session?.token) { PurchaseUi(scope) }
    val update = remember { UpdateUi(scope) }
    val showExit = remember { mutableStateOf(false) }
    var playerRequest by remember { mutableStateOf<PlayerRequest?>(null) }
    val openPlayer: (PlaybackSelection) -> Unit = { playerRequest = PlayerRequest(it, state.progress) }
    val openPurchase: () -> Unit = { purchase.start(state.serverDomain, state.session?.token.orEmpty()) }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        onMxSubtitleFolderPicked(externalPlayerPrefs, scope, appContext, pendingExternalSelection, showMxSubtitlePermissionDialog, uri)
    }

    // A resume picked anywhere (continue row, detail, launcher) opens the player once.
    LaunchedEffect(state.resumeSelection) {
        state.resumeSelection?.let { selection ->
            openPlayer(selection)
            viewModel.consumeResumeSelection()
        }
    }

    val request = playerRequest
    if (request != null) {
        DisposableEffect(Unit) {
            viewModel.setPlaybackActive(true)
            onDispose { viewModel.setPlaybackActive(false) }
        }
        PlayerScreen(
            request = request,
            onExit = { postId ->
                playerRequest = null
                viewModel.returnToDetail(postId)
            },
            onSaveProgress = saveProgressRef(viewModel),
            onPlayExternal = playExternal,
        )
    } else {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Surface(Modifier.fillMaxSize(), color = DeepBlack, contentColor = SoftWhite) {
                when {
                    purchase.open.value -> {
                        BackHandler { purchase.open.value = false }
                        WebPage(purchase.url.value, remember { MobileProfileWebViewClient() }, S.`lambda$-1774760662`) {
                            purchase.open.value = false
                        }
                    }
                    state.session == null -> LoginScreen(state, viewModel, purchase, openPurchase, showExit)
                    else -> Shell(state, viewModel, openPlayer, playExternal, purchase, openPurchase, update, showExit)
                }
            }
        }
    }

    if (update.dialog.value) {
        val info = update.info.value
        AlertDialog(
            onDismissRequest = { update.dialog.value = false },
            confirmButton = {
                TextButton(onClick = { update.download(appContext) }, enabled = !update.downloading.value) { Text("دانلود و نصب") }
            },
            dismissButton = { TextButton(onClick = { update.dialog.value = false }, content = S.`lambda$813850403`) },
            title = S.`lambda$1750883390`,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("نسخه ${info?.versionName.orEmpty()}")
                    if (!info?.changelog.isNullOrBlank()) Text(info?.changelog.orEmpty())
                    if (update.downloadStatus.value.isNotBlank()) Text(update.downloadStatus.value, color = Orange)
                }
            },
        )
    }
    if (showExit.value) {
        ConfirmDialog(
            S.`lambda$1877902406`, S.`lambda$-172506492`, S.`lambda$807960991`, S.`lambda$1930240190`,
            onConfirm = { context.findActivity()?.finish() },
            onDismiss = { showExit.value = false },
        )
    }
    if (showMxSubtitlePermissionDialog.value) {
        AlertDialog(
            onDismissRequest = {
                showMxSubtitlePermissionDialog.value = false
                pendingExternalSelection.value = null
            },
            confirmButton = {
                TextButton(onClick = {
                    showMxSubtitlePermissionDialog.value = false
                    folderPicker.launch(null)
                }, content = S.`lambda$1564681140`)
            },
            dismissButton = {
                TextButton(onClick = {
                    showMxSubtitlePermissionDialog.value = false
                    pendingExternalSelection.value = null
                }, content = S.`lambda$-614260987`)
            },
            title = S.`lambda$366206496`,
            text = S.`lambda$1488485695`,
        )
    }
}

private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Two-button dialog whose confirm also closes it. */
@Composable
private fun ConfirmDialog(
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }, content = confirm)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismiss) },
        title = title,
        text = text,
    )
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebPage(url: String, client: WebViewClient, back: @Composable () -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        IconButton(onClick = onBack, content = back)
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = client
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
private fun EmptyState(text: String, action: Pair<String, () -> Unit>? = null) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text, color = Color(0xFFB8BBC5), textAlign = TextAlign.Center)
        action?.let { (label, onClick) -> OutlinedButton(onClick = onClick, modifier = Modifier.padding(top = 12.dp)) { Text(label) } }
    }
}

private fun loadingText(busy: Boolean, empty: String) = if (busy) "در حال بارگذاری…" else empty

// ---- Login ----

@Composable
private fun LoginScreen(
    state: MainUiState,
    viewModel: MainViewModel,
    purchase: PurchaseUi,
    openPurchase: () -> Unit,
    showExit: MutableState<Boolean>,
) {
    var mode by rememberSaveable { mutableStateOf(if (state.loginWithPassword) MobileAuthMode.PASSWORD else MobileAuthMode.CODE) }
    val registrationComplete = remember { mutableStateOf(false) }
    BackHandler { if (mode == MobileAuthMode.REGISTER) mode = MobileAuthMode.CODE else showExit.value = true }
    if (mode == MobileAuthMode.REGISTER) {
        WebPage(
            "${state.serverDomain.trimEnd('/')}/wp-login.php?action=register",
            remember { RegistrationWebViewClient(registrationComplete) },
            S.`lambda$-308265426`,
        ) { mode = MobileAuthMode.CODE }
    } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            S.`lambda$-1971631022`()
            Text("ورود به حساب کاربری", fontSize = 20.sp, fontWeight = FontWeight.Black)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceAction("ورود با کد", mode == MobileAuthMode.CODE) {
                    mode = MobileAuthMode.CODE
                    passwordModeRef(viewModel)(false)
                }
                ChoiceAction("نام کاربری و رمز", mode == MobileAuthMode.PASSWORD) {
                    mode = MobileAuthMode.PASSWORD
                    passwordModeRef(viewModel)(true)
                }
            }
            if (mode == MobileAuthMode.CODE) CodeLogin(state, viewModel) else PasswordLogin(state, viewModel)
            state.error?.let { Text(it, color = Red, textAlign = TextAlign.Center) }
            if (purchase.error.value.isNotBlank()) Text(purchase.error.value, color = Red, textAlign = TextAlign.Center)
            if (state.busy || purchase.busy.value) CircularProgressIndicator(color = Orange)
            Button(
                onClick = { mode = MobileAuthMode.REGISTER },
                colors = ButtonDefaults.buttonColors(containerColor = Orange),
                content = S.`lambda$1363635600`,
            )
        }
    }
    if (registrationComplete.value) {
        ConfirmDialog(
            S.`lambda$1590180784`, S.`lambda$1659828658`, S.`lambda$-1721056969`, S.`lambda$-1686233032`,
            onConfirm = openPurchase,
            onDismiss = {
                registrationComplete.value = false
                mode = MobileAuthMode.PASSWORD
                passwordModeRef(viewModel)(true)
            },
        )
    }
}

@Composable
private fun CodeLogin(state: MainUiState, viewModel: MainViewModel) {
    val uriHandler = LocalUriHandler.current
    val pairing = state.pairing
    // Once a code was shown, a missing one means it expired, so the button asks for a new one.
    var hadCode by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(pairing) { if (pairing != null) hadCode = true }
    if (pairing != null) {
        Text("این کد را در صفحه تأیید وارد کنید:", textAlign = TextAlign.Center)
        Text(pairing.userCode, color = Orange, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Text(pairing.verificationUrl, color = Color(0xFF9FA6B2), fontSize = 12.sp)
        Button(
            onClick = {
                val url = pairing.verificationUrlComplete.ifBlank { pairing.verificationUrl }.ifBlank { state.config?.pairingUrl.orEmpty() }
                runCatching { uriHandler.openUri(url) }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Orange),
            content = S.`lambda$-47186005`,
        )
        Text("پس از تأیید، ورود به‌طور خودکار انجام می‌شود.", color = Color(0xFF9FA6B2), fontSize = 12.sp)
    }
    if (pairing == null && !hadCode) {
        Button(onClick = startPairingRef(viewModel), colors = ButtonDefaults.buttonColors(containerColor = Orange), content = S.`lambda$-1812419500`)
    } else {
        OutlinedButton(onClick = startPairingRef(viewModel), content = S.`lambda$-87677335`)
    }
}

@Composable
private fun PasswordLogin(state: MainUiState, viewModel: MainViewModel) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var captchaCode by rememberSaveable { mutableStateOf("") }
    val captchaImage = remember(state.captcha) { state.captcha?.imageBase64?.let(::decodeBase64Image) }
    // A sign-out starts pairing only, so the password form asks for its own captcha when none is held.
    LaunchedEffect(Unit) { if (state.captcha == null) viewModel.refreshCaptcha() }
    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = S.`lambda$1780080979`, singleLine = true)
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(),
        label = S.`lambda$-1253382084`,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (captchaImage != null) {
            Image(captchaImage, "کد امنیتی", Modifier.width(140.dp).height(48.dp).background(Color.White, RoundedCornerShape(8.dp)))
        } else {
            Text("تصویر کد امنیتی دریافت نشده است.", fontSize = 12.sp)
        }
        TextButton(onClick = viewModel::refreshCaptcha, content = S.`lambda$1378491093`)
    }
    OutlinedTextField(
        captchaCode, { captchaCode = it }, Modifier.fillMaxWidth(),
        label = S.`lambda$-131102885`,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Button(
        onClick = { passwordLoginRef(viewModel)(username.trim(), password, captchaCode.trim()) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        colors = ButtonDefaults.buttonColors(containerColor = Orange),
        content = S.`lambda$635787453`,
    )
}

/** The captcha arrives as base64 PNG, with or without a data: prefix. */
private fun decodeBase64Image(data: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

// ---- Shell ----

@Composable
private fun Shell(
    state: MainUiState,
    viewModel: MainViewModel,
    onPlay: (PlaybackSelection) -> Unit,
    playExternal: (PlaybackSelection) -> Unit,
    purchase: PurchaseUi,
    openPurchase: () -> Unit,
    update: UpdateUi,
    showExit: MutableState<Boolean>,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var overlay by rememberSaveable { mutableStateOf(Overlay.NONE) }
    val closers: List<suspend () -> Unit> = remember(drawerState) {
        listOf(
            CloseDrawerEffect1(drawerState)::invoke,
            CloseDrawerEffect2(drawerState)::invoke,
            CloseDrawerEffect3(drawerState)::invoke,
            CloseDrawerEffect4(drawerState)::invoke,
            CloseDrawerEffect5(drawerState)::invoke,
        )
    }
    BackHandler {
        when {
            drawerState.isOpen -> scope.launch { closers[0]() }
            overlay != Overlay.NONE -> overlay = Overlay.NONE
            state.page != MainPage.HOME -> viewModel.goHome()
            else -> showExit.value = true
        }
    }
    val entries: List<Pair<String, () -> Unit>> = listOf(
        "جست‌وجو" to ShowSearchRef(viewModel),
        "جست‌وجوی پیشرفته" to ShowAdvancedSearchRef(viewModel),
        "دسته‌بندی‌ها و ژانرها" to viewModel::showCategories,
        "دانلودها" to { overlay = Overlay.DOWNLOADS },
        "تنظیمات" to ShowSettingsRef(viewModel),
        "راهنما" to ShowGuideRef(viewModel),
        "تازه‌سازی اطلاعات" to { viewModel.reload(true) },
    )
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Panel) {
                Box(Modifier.padding(18.dp)) { S.`lambda$-1971631022`() }
                entries.forEachIndexed { index, (label, open) ->
                    NavigationDrawerItem(
                        label = { Text(label) },
                        selected = false,
                        onClick = {
                            overlay = Overlay.NONE
                            open()
                            scope.launch { closers[index % closers.size]() }
                        },
                    )
                }
            }
        },
    ) {
        Scaffold(
            containerColor = DeepBlack,
            topBar = {
                Row(
                    Modifier.fillMaxWidth().background(DeepBlack).statusBarsPadding().padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { scope.launch { OpenDrawerEffect(drawerState).invoke() } }) {
                        Text("☰", color = Color.White, fontSize = 22.sp)
                    }
                    S.`lambda$-1971631022`()
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = {
                        overlay = Overlay.NOTIFICATIONS
                        viewModel.loadNotifications()
                    }) {
                        BadgedBox(badge = {
                            if (state.unreadNotifications > 0) Badge { Text("${state.unreadNotifications}") }
                        }) { S.`lambda$-1610916916`() }
                    }
                }
            },
            bottomBar = {
                NavigationBar(containerColor = Panel) {
                    MobileDestination.entries.forEach { destination ->
                        NavigationBarItem(
                            selected = overlay == Overlay.NONE && destination.matches(state.page),
                            onClick = {
                                overlay = Overlay.NONE
                                destination.open(viewModel)
                            },
                            icon = { Text(destination.symbol, fontSize = 18.sp) },
                            label = { Text(destination.title) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.Black,
                                indicatorColor = Orange,
                                selectedTextColor = Orange,
                                unselectedIconColor = SoftWhite,
                                unselectedTextColor = SoftWhite,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Orange)
                Notice(state, viewModel::dismissNotice)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (overlay) {
                        Overlay.NOTIFICATIONS -> NotificationsPage(state, viewModel)
                        Overlay.DOWNLOADS -> DownloadsPage(viewModel, onPlay)
                        Overlay.NONE -> when (state.page) {
                            MainPage.HOME -> HomePage(state, viewModel)
                            MainPage.WATCHLIST -> WatchlistPage(state, viewModel)
                            MainPage.CATEGORIES -> CategoriesPage(state, viewModel)
                            MainPage.BROWSE -> BrowseGridPage(state, viewModel)
                            MainPage.SEARCH -> SearchPage(state, viewModel)
                            MainPage.ADVANCED_SEARCH -> AdvancedSearchPage(state, viewModel)
                            MainPage.DETAIL -> DetailPage(state, viewModel, onPlay, playExternal, purchase, openPurchase)
                            MainPage.PROFILE -> ProfilePage(state, viewModel, purchase, openPurchase)
                            MainPage.SETTINGS -> SettingsPage(state, viewModel, update)
                            MainPage.GUIDE -> GuidePage(state)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Notice(state: MainUiState, onDismiss: () -> Unit) {
    val text = state.error ?: state.message ?: return
    Row(
        Modifier.fillMaxWidth().padding(8.dp)
            .background(if (state.error != null) Color(0xFF4A1F22) else Color(0xFF1F3A2A), RoundedCornerShape(12.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
        TextButton(onClick = onDismiss) { Text("✕", color = Color.White) }
    }
}

// ---- Home, watchlist, categories ----

@Composable
private fun HomePage(state: MainUiState, viewModel: MainViewModel) {
    val open = remember(viewModel) { HomeOpenDetailRef(viewModel) }
    val pendingDelete = remember { mutableStateOf<ContentCard?>(null) }
    val selectedHero = remember { mutableIntStateOf(0) }
    if (state.featured.isEmpty() && state.continueItems.isEmpty() && state.homeRows.isEmpty()) {
        EmptyState(loadingText(state.busy, "محتوایی برای نمایش نیست."), "بارگذاری مجدد" to { viewModel.reload(true) })
        return
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        if (state.featured.isNotEmpty()) item {
            val hero = FeaturedHeroItem(state.featured, selectedHero, open)
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(state.featured.size) { index -> with(hero) { invoke(index) } }
            }
            state.featured.getOrNull(selectedHero.intValue)?.let { card ->
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(mobileCardTitle(card.title), Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1)
                    TextButton(onClick = { open(card.id) }) { Text("مشاهده", color = Orange) }
                }
            }
        }
        if (state.continueItems.isNotEmpty()) item {
            Text("ادامه تماشا", Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = 16.sp, fontWeight = FontWeight.Black)
            val row = MobileContinueRowItem(state.continueItems, ContinueWatchingRef(viewModel), pendingDelete)
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(state.continueItems.size) { index -> with(row) { Content(index) } }
            }
        }
        val rows = MobileHomeRowItem(state.homeRows, open, OpenRowRef(viewModel))
        items(state.homeRows.size) { index -> rows(this, index) }
    }
    pendingDelete.value?.let { card ->
        ConfirmDialog(
            S.`lambda$-1421621976`, S.`lambda$907358566`, S.`lambda$-908467327`, { Text(card.title) },
            onConfirm = { RemoveContinueRef(viewModel)(card) },
            onDismiss = { pendingDelete.value = null },
        )
    }
}

@Composable
private fun WatchlistPage(state: MainUiState, viewModel: MainViewModel) {
    val pendingDelete = remember { mutableStateOf<ContentCard?>(null) }
    val cell = MobileWatchlistGridItem(state.watchlistItems, WatchlistOpenDetailRef(viewModel), pendingDelete)
    LazyVerticalGrid(
        GridCells.Adaptive(104.dp),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }, content = S.`lambda$-390309041`)
        if (state.watchlistItems.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text(loadingText(state.busy, "لیست تماشای شما خالی است."), color = Color(0xFFB8BBC5))
        }
        items(state.watchlistItems.size) { index -> cell(this, index) }
    }
    pendingDelete.value?.let { card ->
        ConfirmDialog(
            S.`lambda$502228770`, S.`lambda$1108003552`, S.`lambda$-1879357509`, { Text(card.title) },
            onConfirm = { viewModel.removeWatchlist(card) },
            onDismiss = { pendingDelete.value = null },
        )
    }
}

@Composable
private fun CategoriesPage(state: MainUiState, viewModel: MainViewModel) {
    val genreType = rememberSaveable { mutableStateOf("film") }
    val genres = if (genreType.value == "film") state.genreCatalog.film else state.genreCatalog.series
    val tabCell = MobileCategoriesTabItem(state.tabs, OpenTabRef(viewModel))
    val genreCell = MobileCategoriesGenreItem(genres, OpenGenreRef(viewModel), genreType)
    LazyVerticalGrid(
        GridCells.Fixed(2),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(state.tabs.size) { index -> tabCell(this, index) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("film" to S.`lambda$-275339438`, "series" to S.`lambda$-810085701`).forEach { (type, label) ->
                    Surface(
                        onClick = { genreType.value = type },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (genreType.value == type) Panel else Color.Transparent,
                        border = BorderStroke(1.dp, Panel),
                    ) { Box(contentAlignment = Alignment.Center) { label() } }
                }
            }
        }
        if (genres.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }, content = S.`lambda$-1195566055`)
            item(span = { GridItemSpan(maxLineSpan) }) {
                OutlinedButton(onClick = { viewModel.ensureGenres(force = true) }) { Text("بارگذاری مجدد") }
            }
        } else {
            items(genres.size) { index -> genreCell(this, index) }
        }
    }
}

// ---- Card grids: browse, search, advanced search ----

@Composable
private fun CardGrid(
    cards: List<ContentCard>,
    open: (Long) -> Unit,
    page: Int,
    pages: Int,
    onPage: (Int) -> Unit,
    emptyText: String?,
    header: LazyListScope.() -> Unit,
) {
    val columns = (LocalConfiguration.current.screenWidthDp / 140).coerceAtLeast(2)
    val rows = cards.chunked(columns)
    val rowItem = MobileGridRowItem(rows, columns, open)
    LazyColumn(contentPadding = PaddingValues(vertical = 10.dp)) {
        header()
        items(rows.size) { index -> rowItem(this, index) }
        if (cards.isEmpty() && emptyText != null) item {
            Text(emptyText, Modifier.fillMaxWidth().padding(24.dp), color = Color(0xFFB8BBC5), textAlign = TextAlign.Center)
        }
        if (pages > 1) item {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = { onPage(page - 1) }, enabled = page > 1, content = S.`lambda$126632597`)
                Text("صفحه $page از $pages")
                OutlinedButton(onClick = { onPage(page + 1) }, enabled = page < pages, content = S.`lambda$-114169204`)
            }
        }
    }
}

/** A labelled row of single-choice chips; each pair is (value, label). */
@Composable
private fun ChoiceRow(title: @Composable () -> Unit, choices: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        title()
        val chip = MobileFilterChoicesItem(choices, selected, onSelect)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(choices.size) { index -> chip(this, index) } }
    }
}

private val imdbChoices = listOf("0" to "همه", "5" to "۵+", "6" to "۶+", "7" to "۷+", "8" to "۸+")
private val sortChoices = listOf("" to "پیش‌فرض", "newest" to "جدیدترین", "imdb" to "امتیاز IMDb", "year" to "سال انتشار")

@Composable
private fun BrowseGridPage(state: MainUiState, viewModel: MainViewModel) {
    val browse = state.browse ?: return EmptyState(loadingText(state.busy, "صفحه‌ای انتخاب نشده است."))
    // The view model keeps its filters private, so the chosen ones are mirrored here per page key.
    var genre by rememberSaveable(browse.key) { mutableStateOf("") }
    var year by rememberSaveable(browse.key) { mutableStateOf("") }
    var minImdb by rememberSaveable(browse.key) { mutableStateOf(0f) }
    var sort by rememberSaveable(browse.key) { mutableStateOf("") }
    var genreDialog by remember { mutableStateOf(false) }
    var yearDialog by remember { mutableStateOf(false) }
    val filter = remember(viewModel) { FilterBrowseRef(viewModel) }
    val change = { g: String, y: String, m: Float, s: String ->
        genre = g
        year = y
        minImdb = m
        sort = s
        filter(g, y, m, s)
    }
    CardGrid(browse.items, BrowseOpenDetailRef(viewModel), browse.page, browse.pages, BrowsePageRef(viewModel), loadingText(state.busy, "موردی پیدا نشد.")) {
        item {
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = goHomeRef(viewModel), content = S.`lambda$-131817602`)
                    Text(browse.title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { genreDialog = true }) {
                        if (genre.isBlank()) S.`lambda$1289728247`() else Text(browse.genres.firstOrNull { it.value == genre }?.label ?: genre)
                    }
                    OutlinedButton(onClick = { yearDialog = true }) {
                        Text(browse.years.firstOrNull { it.value == year }?.label ?: year.ifBlank { "سال" })
                    }
                }
                ChoiceRow({ Text("حداقل امتیاز IMDb", fontSize = 12.sp) }, imdbChoices, minImdb.toInt().toString()) {
                    change(genre, year, it.toFloat(), sort)
                }
                ChoiceRow(S.`lambda$-1694727376`, sortChoices, sort) { change(genre, year, minImdb, it) }
            }
        }
    }
    if (genreDialog) {
        PickDialog({ Text("انتخاب ژانر") }, { S.`lambda$1289728247`() }, browse.genres, genre, { change(it, year, minImdb, sort) }) { genreDialog = false }
    }
    if (yearDialog) {
        PickDialog(S.`lambda$1363541019`, S.`lambda$-1606832985`, browse.years, year, { change(genre, it, minImdb, sort) }) { yearDialog = false }
    }
}

/** Single-choice list dialog; its "all" button picks the blank value. */
@Composable
private fun PickDialog(
    title: @Composable () -> Unit,
    all: @Composable RowScope.() -> Unit,
    options: List<FilterOption>,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = S.`lambda$2143162370`) },
        dismissButton = {
            TextButton(onClick = {
                onDismiss()
                onPick("")
            }, content = all)
        },
        title = title,
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(options.size, itemContent = dropdownPopupItems(options, { it == selected }, { onPick(it.value) }, true, onDismiss))
            }
        },
    )
}

@Composable
private fun SearchPage(state: MainUiState, viewModel: MainViewModel) {
    var query by rememberSaveable { mutableStateOf("") }
    var searched by rememberSaveable { mutableStateOf("") }
    val submit = {
        searched = query
        SearchRef(viewModel)(query)
    }
    val result = state.search
    CardGrid(
        result?.items.orEmpty(), SearchOpenDetailRef(viewModel), result?.page ?: 1, result?.pages ?: 1,
        { page -> viewModel.search(searched, page) },
        result?.let { loadingText(state.busy, "موردی پیدا نشد.") },
    ) {
        item {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    query, { query = it }, Modifier.weight(1f),
                    label = S.`lambda$231740418`,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit() }),
                )
                Button(onClick = submit, colors = ButtonDefaults.buttonColors(containerColor = Orange), content = S.`lambda$-653893672`)
            }
            result?.let { Text(it.title, Modifier.padding(horizontal = 12.dp), fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun AdvancedSearchPage(state: MainUiState, viewModel: MainViewModel) {
    var filters by remember { mutableStateOf(state.advancedFilters) }
    var showResults by rememberSaveable { mutableStateOf(false) }
    var multi by remember { mutableStateOf<String?>(null) }
    val results = state.browse?.takeIf { it.key == "advanced-search" }
    if (showResults && results != null) {
        CardGrid(results.items, OpenDetailRef(viewModel), results.page, results.pages, BrowsePageRef(viewModel), loadingText(state.busy, "موردی پیدا نشد.")) {
            item {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showResults = false }, content = S.`lambda$-758602136`)
                    Text(results.title, fontWeight = FontWeight.Bold)
                }
            }
        }
        return
    }
    val options = state.advancedOptions
    val chosen = { values: List<String>, all: List<FilterOption> ->
        if (values.isEmpty()) "همه" else values.joinToString("، ") { value -> all.firstOrNull { it.value == value }?.label ?: value }
    }
    val years = listOf("" to "همه") + options.years.map { it.value to it.label }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("جست‌وجوی پیشرفته", fontSize = 20.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(filters.query, { filters = filters.copy(query = it) }, Modifier.fillMaxWidth(), label = S.`lambda$527893437`, singleLine = true)
        ChoiceRow({ Text("نوع") }, listOf("" to "همه", "movie" to "فیلم", "series" to "سریال"), filters.type) { filters = filters.copy(type = it) }
        OutlinedButton(onClick = { multi = "genres" }, Modifier.fillMaxWidth()) { Text("ژانرها: ${chosen(filters.genres, options.genres)}", maxLines = 1) }
        OutlinedButton(onClick = { multi = "countries" }, Modifier.fillMaxWidth()) { Text("کشورها: ${chosen(filters.countries, options.countries)}", maxLines = 1) }
        ChoiceRow({ Text("از سال") }, years, filters.fromYear) { filters = filters.copy(fromYear = it) }
        ChoiceRow({ Text("تا سال") }, years, filters.toYear) { filters = filters.copy(toYear = it) }
        ChoiceRow({ Text("نسخه") }, listOf("" to "همه", "dubbed" to "دوبله", "subtitled" to "زیرنویس"), filters.version) { filters = filters.copy(version = it) }
        ChoiceRow({ Text("حداقل امتیاز IMDb") }, listOf("" to "همه") + imdbChoices.drop(1), filters.minImdb) { filters = filters.copy(minImdb = it) }
        ChoiceRow({ Text("وضعیت") }, listOf("" to "همه", "ongoing" to "در حال پخش", "ended" to "پایان‌یافته"), filters.status) { filters = filters.copy(status = it) }
        ChoiceRow(S.`lambda$-1694727376`, sortChoices, filters.sort) { filters = filters.copy(sort = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                AdvancedSearchRef(viewModel)(filters)
                showResults = true
            }, colors = ButtonDefaults.buttonColors(containerColor = Orange), content = S.`lambda$-1417695826`)
            OutlinedButton(onClick = { filters = AdvancedSearchFilters() }, content = S.`lambda$-1815590608`)
        }
    }
    when (multi) {
        "genres" -> MultiFilterDialog("ژانرها", options.genres, filters.genres, { filters = filters.copy(genres = it) }) { multi = null }
        "countries" -> MultiFilterDialog("کشورها", options.countries, filters.countries, { filters = filters.copy(countries = it) }) { multi = null }
    }
}

@Composable
private fun MultiFilterDialog(title: String, options: List<FilterOption>, selected: List<String>, onApply: (List<String>) -> Unit, onDismiss: () -> Unit) {
    val draft = remember { mutableStateOf(selected.toSet()) }
    val items = options.map { it.value to it.label }
    val row = MultiFilterDialogItemContent(items, draft)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onApply(items.map { it.first }.filter { it in draft.value })
                onDismiss()
            }, content = S.`lambda$1957785634`)
        },
        // "All" is no restriction, so it clears the choice.
        dismissButton = { TextButton(onClick = { draft.value = emptySet() }, content = S.`lambda$-1998894112`) },
        title = { Text(title) },
        text = { LazyColumn(Modifier.heightIn(max = 380.dp)) { items(items.size) { index -> row(this, index) } } },
    )
}

// ---- Detail ----

@Composable
private fun <T> OptionRow(title: String, options: List<T>, label: (T) -> String, selected: T?, onSelected: (T) -> Unit) {
    Text(title, Modifier.padding(horizontal = 14.dp), color = Color(0xFF9FA6B2), fontSize = 12.sp)
    val option = OptionSectionItemContent(options, label, selected, onSelected)
    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(options.size) { index -> option(this, index) }
    }
}

private fun formatTime(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

@Composable
private fun DetailPage(
    state: MainUiState,
    viewModel: MainViewModel,
    onPlay: (PlaybackSelection) -> Unit,
    playExternal: (PlaybackSelection) -> Unit,
    purchase: PurchaseUi,
    openPurchase: () -> Unit,
) {
    val detail = state.detail ?: return EmptyState(loadingText(state.busy, "عنوانی انتخاب نشده است."))
    val context = LocalContext.current
    val card = detail.card
    val meta = detail.meta
    val playback = detail.playback
    val scroll = rememberScrollState()
    LaunchedEffect(card.id) { detailScreenScrollReset(scroll) }
    var seasonIndex by remember(card.id) { mutableIntStateOf(0) }
    var episodeIndex by remember(card.id, seasonIndex) { mutableIntStateOf(0) }
    var variantIndex by remember(card.id, seasonIndex, episodeIndex) { mutableIntStateOf(0) }
    val downloadMode = remember(card.id) { mutableStateOf(false) }
    val replay = remember { mutableStateOf(false) }
    var askResume by remember { mutableStateOf<PlaybackSelection?>(null) }
    var pendingDownload by remember { mutableStateOf<PlaybackSelection?>(null) }
    val season = playback?.seasons?.getOrNull(seasonIndex)
    val episode = season?.episodes?.getOrNull(episodeIndex)
    val variants = (episode?.variants ?: playback?.variants.orEmpty()).filter { it.available }
    val variant = variants.getOrNull(variantIndex)
    val saved = state.progress.firstOrNull { it.postId == card.id && it.matchesEpisode(season, episode) }
    val last = lastPlayedProgress(card.id, state.progress)
    // A saved position, or a finished item (replay), asks resume-or-restart before playing.
    val play: (PlaybackSelection) -> Unit = { sel -> if (replay.value || sel.startPositionMs > 0) askResume = sel else onPlay(sel) }
    val first = variant?.qualities?.firstOrNull()?.let { PlaybackSelection(detail, season, episode, variant, it, saved?.positionMs ?: 0L) }
    val grey = Color(0xFF9FA6B2)
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AsyncImage(
            model = card.backdrop.ifBlank { card.poster },
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(200.dp).background(Panel),
            contentScale = ContentScale.Crop,
        )
        Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            AsyncImage(
                model = card.poster.ifBlank { card.backdrop },
                contentDescription = card.title,
                modifier = Modifier.width(104.dp).height(150.dp).clip(RoundedCornerShape(12.dp)).background(Panel),
                contentScale = ContentScale.Crop,
            )
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(mobileCardTitle(card.title), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black)
                VersionBadges(card, false)
                val facts = listOf(card.year, card.imdb.takeIf { it.isNotBlank() }?.let { "IMDb $it" }, meta.duration, meta.ageRating)
                Text(facts.filterNot { it.isNullOrBlank() }.joinToString(" • "), color = grey, fontSize = 12.sp)
                listOf(
                    "ژانر" to meta.genres.ifEmpty { card.genres }.joinToString("، "),
                    "کشور" to meta.countries.joinToString("، "),
                    "وضعیت" to meta.status.orEmpty(),
                    "زبان" to meta.language.orEmpty(),
                    "کارگردان" to meta.director.orEmpty(),
                    "مجموعه" to meta.collectionTitle.orEmpty(),
                ).filter { it.second.isNotBlank() }.forEach { (name, value) -> Text("$name: $value", fontSize = 12.sp) }
            }
        }
        if (meta.actors.isNotEmpty()) Text("بازیگران: ${meta.actors.joinToString("، ")}", Modifier.padding(horizontal = 14.dp), color = grey, fontSize = 12.sp)
        if (detail.description.isNotBlank()) Text(detail.description, Modifier.padding(horizontal = 14.dp), lineHeight = 22.sp)
        Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = remember(viewModel) { ToggleWatchlistRef(viewModel) }) {
                Text(if (detail.inWatchlist) "✓ در لیست تماشا" else "+ افزودن به لیست تماشا")
            }
            if (playback != null && detail.canPlay) {
                if (downloadMode.value) {
                    Button(onClick = { downloadMode.value = false }, colors = ButtonDefaults.buttonColors(containerColor = Panel), content = S.`lambda$-1639581688`)
                } else {
                    OutlinedButton(onClick = { downloadMode.value = true }) { Text("⬇ دانلود") }
                }
            }
        }
        if (!detail.canPlay || playback == null) {
            Text(detail.lockedReason ?: "برای تماشای این عنوان باید اشتراک فعال داشته باشید.", Modifier.padding(horizontal = 14.dp), color = Orange)
            Button(
                onClick = openPurchase,
                modifier = Modifier.padding(horizontal = 14.dp),
                enabled = !purchase.busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = Orange),
                content = S.`lambda$2010992966`,
            )
            if (purchase.error.value.isNotBlank()) Text(purchase.error.value, Modifier.padding(horizontal = 14.dp), color = Red)
        } else {
            Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { first?.let { sel -> PlaybackClickAction({ pendingDownload = it }, sel, downloadMode, play, state.progress, replay)() } }, enabled = first != null, colors = ButtonDefaults.buttonColors(containerColor = Orange), content = S.`lambda$-1808103259`)
                if (last != null) {
                    Button(onClick = { viewModel.continueWatching(card.copy(progress = last)) }, colors = ButtonDefaults.buttonColors(containerColor = Panel, contentColor = SoftWhite), content = S.`lambda$1803015838`)
                }
            }
            OutlinedButton(onClick = { first?.let(playExternal) }, Modifier.padding(horizontal = 14.dp), enabled = first != null, content = S.`lambda$1001561090`)
            if (playback.seasons.isNotEmpty()) {
                OptionRow("فصل", playback.seasons, { it.title.ifBlank { "فصل ${it.number}" } }, season) { seasonIndex = playback.seasons.indexOf(it) }
                season?.let { s -> OptionRow("قسمت", s.episodes, { it.title.ifBlank { "قسمت ${it.number}" } }, episode) { episodeIndex = s.episodes.indexOf(it) } }
            }
            if (variants.size > 1) OptionRow("نسخه", variants, detailVariantTitle, variant) { variantIndex = variants.indexOf(it) }
            if (variant != null) {
                Text(if (downloadMode.value) "کیفیت موردنظر برای دانلود را انتخاب کنید:" else "${displayVariantTitle(variant)} — کیفیت پخش:", Modifier.padding(horizontal = 14.dp), color = grey, fontSize = 12.sp)
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(variant.qualities.size) { index ->
                        if (season != null || episode != null) {
                            FullQualityItem(variant.qualities, index, detail, season, episode, variant, saved, downloadMode, { pendingDownload = it }, state.progress, replay, play)
                        } else {
                            QualityOnlyItem(variant.qualities, index, detail, variant, saved, downloadMode, { pendingDownload = it }, state.progress, replay, play)
                        }
                    }
                }
            }
        }
    }
    askResume?.let { sel ->
        val finished = replay.value
        val close = {
            askResume = null
            replay.value = false
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(sel.displayTitle) },
            text = { Text(if (finished) "این مورد تا پایان دیده شده است." else "از ${formatTime(sel.startPositionMs)} ادامه می‌دهید یا از ابتدا؟") },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = {
                        close()
                        // Restarting a finished item resets its stored progress once.
                        onPlay(sel.copy(startPositionMs = 0L, progressResetId = if (finished) UUID.randomUUID().toString() else ""))
                    }, colors = ButtonDefaults.buttonColors(containerColor = Orange), content = S.`lambda$-104218166`)
                    if (!finished) TextButton(onClick = {
                        close()
                        onPlay(sel)
                    }, content = S.`lambda$-161856436`)
                }
            },
            dismissButton = { TextButton(onClick = close, content = S.`lambda$1655475223`) },
        )
    }
    pendingDownload?.let { sel ->
        val offline = state.config?.offlineDownloadsEnabled != false && playback?.offlineDownloads == true
        AlertDialog(
            onDismissRequest = { pendingDownload = null },
            title = { Text("دانلود ${sel.quality.label.ifBlank { sel.quality.quality }}") },
            text = { Text(sel.displayTitle) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    if (offline) TextButton(onClick = {
                        pendingDownload = null
                        viewModel.addDownload(sel)
                    }) { Text("دانلود آفلاین در برنامه") }
                    TextButton(onClick = {
                        pendingDownload = null
                        val queued = PublicDownloadStore.enqueue(context, sel)
                        Toast.makeText(context, if (queued) "دانلود به پوشه دانلود اضافه شد." else "این دانلود اضافه نشد.", Toast.LENGTH_SHORT).show()
                    }) { Text("دانلود در پوشه دانلود") }
                }
            },
            dismissButton = { TextButton(onClick = { pendingDownload = null }) { Text("انصراف") } },
        )
    }
}

// ---- Notifications and downloads ----

@Composable
private fun NotificationsPage(state: MainUiState, viewModel: MainViewModel) {
    val pendingDelete = remember { mutableStateOf<UserNotification?>(null) }
    val delete = remember(viewModel) { DeleteNotificationRef(viewModel) }
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = S.`lambda$1158882240`)
        if (state.notifications.isEmpty()) item { Text(loadingText(state.busy, "اعلانی ندارید."), color = Color(0xFFB8BBC5)) }
        items(state.notifications.size) { index ->
            val notification = state.notifications[index]
            Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(14.dp)).padding(12.dp)) {
                Text(notification.title, color = Color.White, fontWeight = FontWeight.Bold)
                if (notification.text.isNotBlank()) Text(notification.text, color = Color(0xFFCDD0D6), fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(notification.createdAt, Modifier.weight(1f), color = Color(0xFF858B96), fontSize = 10.sp)
                    TextButton(onClick = remember(notification) { MobileNotificationsDeleteAction(notification, pendingDelete) }, content = S.`lambda$-107910763`)
                }
            }
        }
    }
    pendingDelete.value?.let { notification ->
        ConfirmDialog(
            S.`lambda$2069725943`, S.`lambda$2089267065`, S.`lambda$745974590`, S.`lambda$755745151`,
            onConfirm = { delete(notification.id) },
            onDismiss = { pendingDelete.value = null },
        )
    }
}

@Composable
private fun DownloadsPage(viewModel: MainViewModel, openPlayer: (PlaybackSelection) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var publicItems by remember { mutableStateOf(PublicDownloadStore.list(context)) }
    val pendingDelete = remember { mutableStateOf<PublicDownload?>(null) }
    val filter = rememberSaveable { mutableStateOf("all") }
    val localMessage = remember { mutableStateOf<String?>(null) }
    val offline by DownloadStore.downloads.collectAsState()
    // Public downloads are a stored list, not a flow: it is read again while shown and on resume;
    // the offline list is published again too, so its rows follow their progress.
    LaunchedEffect(Unit) {
        while (true) {
            publicItems = PublicDownloadStore.list(context)
            DownloadStore.publish()
            delay(1_000)
        }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) publicItems = PublicDownloadStore.list(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val shown = when (filter.value) {
        "active" -> publicItems.filter { it.status != DownloadManager.STATUS_SUCCESSFUL }
        "done" -> publicItems.filter { it.status == DownloadManager.STATUS_SUCCESSFUL }
        else -> publicItems
    }
    val playOffline: (OfflineDownload) -> Unit = { download -> openPlayer(offlinePlaybackSelection(download)) }
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("دانلودها", Modifier.weight(1f), color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
                OutlinedButton(onClick = {
                    runCatching { context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }, content = S.`lambda$-65713871`)
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("all" to "همه", "active" to "در حال دانلود", "done" to "دانلودشده").forEach { (key, label) ->
                    ChoiceAction(label, filter.value == key, onClick = remember(key) { MobileDownloadsFilterAction(key, filter) })
                }
            }
        }
        if (shown.isEmpty()) item { Text("دانلودی وجود ندارد.", color = Color(0xFFB8BBC5)) }
        items(shown.size) { index -> MobileDownloadsItemContent(shown, index, context, pendingDelete) }
        if (offline.isNotEmpty()) {
            item {
                Text("دانلودهای آفلاین برنامه", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                localMessage.value?.let { Text(it, color = Orange) }
            }
            items(offline.size, itemContent = downloadsItems(offline, viewModel::canPlayOffline, playOffline, localMessage))
        }
    }
    pendingDelete.value?.let { item ->
        ConfirmDialog(
            S.`lambda$1562928172`, S.`lambda$-1328169938`, S.`lambda$524584115`, { Text(item.title) },
            onConfirm = {
                PublicDownloadStore.remove(context, item.id)
                publicItems = PublicDownloadStore.list(context)
            },
            onDismiss = { pendingDelete.value = null },
        )
    }
}

// ---- Profile, settings, guide ----

@Composable
private fun ProfilePage(state: MainUiState, viewModel: MainViewModel, purchase: PurchaseUi, openPurchase: () -> Unit) {
    val session = state.session ?: return
    val user = session.user
    var confirmLogout by remember { mutableStateOf(false) }
    val grey = Color(0xFF9FA6B2)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(user.displayName.ifBlank { user.username.orEmpty() }, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Black)
            user.username?.takeIf { it.isNotBlank() }?.let { Text("نام کاربری: $it", color = grey) }
            Text("عضویت: ${user.membership.ifBlank { "—" }}")
            val days = user.subscriptionRemainingDays
            Text(
                if (days > 0) "$days روز از اشتراک شما باقی مانده است." else "اشتراک فعالی ندارید.",
                color = if (days > 0) Color(0xFF40B96B) else Orange,
            )
            user.subscriptionExpiresAt?.takeIf { it.isNotBlank() && it != "null" }?.let { Text("پایان اشتراک: $it", color = grey, fontSize = 12.sp) }
        }
        Button(
            onClick = openPurchase,
            modifier = Modifier.fillMaxWidth(),
            enabled = !purchase.busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = Orange),
            content = S.`lambda$2010992966`,
        )
        if (purchase.error.value.isNotBlank()) Text(purchase.error.value, color = Red)
        if (session.loginMethod == "password") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val limit = if (session.sessionLimit > 0) " (${state.activeSessions.size} از ${session.sessionLimit})" else ""
                Text("نشست‌های فعال$limit", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(onClick = remember(viewModel) { RefreshSessionsRef(viewModel) }, content = S.`lambda$681864382`)
            }
            val endSession = remember(viewModel) { DeleteSessionRef(viewModel) }
            state.activeSessions.forEach { active ->
                Row(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(active.device.ifBlank { "دستگاه نامشخص" } + if (active.current) " (این دستگاه)" else "", fontWeight = FontWeight.Bold)
                        Text("${active.ip} • ${active.loginAt}", color = grey, fontSize = 11.sp)
                    }
                    if (!active.current) TextButton(onClick = { endSession(active.sessionId) }) { Text("پایان نشست", color = Red) }
                }
            }
        }
        if (confirmLogout) {
            Text("از حساب کاربری خود خارج می‌شوید؟")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = remember(viewModel) { LogoutRef(viewModel) }, colors = ButtonDefaults.buttonColors(containerColor = Red), content = S.`lambda$429340606`)
                OutlinedButton(onClick = { confirmLogout = false }, content = S.`lambda$-1936931076`)
            }
        } else {
            OutlinedButton(onClick = { confirmLogout = true }, Modifier.fillMaxWidth(), content = S.`lambda$-695500681`)
        }
    }
}

@Composable
private fun SettingsPage(state: MainUiState, viewModel: MainViewModel, update: UpdateUi) {
    val context = LocalContext.current
    var domain by rememberSaveable(state.serverDomain) { mutableStateOf(state.serverDomain) }
    val info = update.info.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("تنظیمات", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(domain, { domain = it }, Modifier.fillMaxWidth(), label = { Text("دامنه سرور") }, singleLine = true)
        Button(onClick = { viewModel.changeServer(domain.trim()) }, colors = ButtonDefaults.buttonColors(containerColor = Orange)) { Text("ذخیره دامنه") }
        Text("سرور فعلی: ${state.serverDomain}", color = Color(0xFF9FA6B2), fontSize = 12.sp)
        OutlinedButton(onClick = { viewModel.reload(true) }) { Text("تازه‌سازی اطلاعات برنامه") }
        Text("بروزرسانی برنامه (نسخه فعلی ${BuildConfig.VERSION_NAME})", fontWeight = FontWeight.Bold)
        Button(onClick = { update.check(state.serverDomain) }, enabled = !update.checking.value) {
            Text(if (update.checking.value) "در حال بررسی…" else "بررسی بروزرسانی")
        }
        if (update.status.value.isNotBlank()) Text(update.status.value)
        if (info?.available == true) {
            Button(onClick = { update.download(context.applicationContext) }, enabled = !update.downloading.value, colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
                Text("دانلود و نصب نسخه ${info.versionName}")
            }
        }
        if (update.downloadStatus.value.isNotBlank()) Text(update.downloadStatus.value, color = Orange)
    }
}

@Composable
private fun GuidePage(state: MainUiState) {
    var guide by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(state.serverDomain, attempt) {
        error = ""
        runCatching { withContext(Dispatchers.IO) { fetchAppGuide(state.serverDomain, state.session?.token.orEmpty()) } }
            .onSuccess { guide = it }
            .onFailure { error = it.message ?: "دریافت راهنما انجام نشد." }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = S.`lambda$-1390787648`)
        item {
            val text = guide
            when {
                error.isNotBlank() -> {
                    Text(error, color = Red)
                    OutlinedButton(onClick = { attempt++ }) { Text("تلاش دوباره") }
                }
                text == null -> Text("در حال دریافت راهنما…", color = Color(0xFFB8BBC5))
                else -> Text(text.ifBlank { "راهنمایی ثبت نشده است." }, color = Color(0xFFE2E4E8), lineHeight = 24.sp)
            }
        }
    }
}
