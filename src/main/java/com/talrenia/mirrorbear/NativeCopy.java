/*
 * Picks one of four fixed translations of each user-facing string from a language tag. forTag
 * reduces the tag to its primary language and maps it to a column index, with Korean as the
 * fallback. text reads that column from a Message constant's variants array, and format fills a %s
 * placeholder in the chosen template. Every Message lists its translations as Korean, English,
 * Chinese, Japanese, so the indexes in forTag must follow that order. Instances are immutable and
 * hold only the resolved tag and index.
 */
package com.talrenia.mirrorbear;

import java.util.Locale;

/**
 * Keeps one resolved language choice, so callers can fetch any Message in that language without
 * parsing the tag again.
 */
final class NativeCopy {
    /**
     * Holds the canonical tag chosen for the language, not the caller's input: "zh-TW" and "zh"
     * both store "zh-CN", and an unknown tag stores "ko".
     */
    final String tag;
    /**
     * Column into Message.variants: 0 Korean, 1 English, 2 Chinese, 3 Japanese; it always stays
     * within 0..3 because only forTag sets it.
     */
    private final int index;

    /**
     * Private, so every instance comes from forTag and pairs a tag with the matching column index.
     */
    private NativeCopy(String tag, int index) {
        this.tag = tag;
        this.index = index;
    }

    /**
     * Maps any language tag, including null or malformed ones, to one of four languages; region,
     * script and other subtags never change the result, so "en-GB" and "en-US" both give English
     * at index 1.
     */
    static NativeCopy forTag(String languageTag) {
        // Locale.forLanguageTag throws NullPointerException on null, so null becomes the empty
        // tag, which parses to an empty language and falls through to the Korean default.
        String safeTag = languageTag == null ? "" : languageTag;
        // getLanguage yields the lowercase primary language subtag, or an empty string when there
        // is none, so the switch below never sees null.
        String language = Locale.forLanguageTag(safeTag).getLanguage();
        switch (language) {
            case "ja":
                return new NativeCopy("ja", 3);
            case "zh":
                // Every Chinese tag, including Traditional ones such as "zh-Hant-TW", gets the
                // single Chinese column and the tag "zh-CN".
                return new NativeCopy("zh-CN", 2);
            case "en":
                return new NativeCopy("en", 1);
            default:
                // Covers "ko" as well as every unsupported or empty language, so French "fr-FR"
                // shows Korean text rather than failing.
                return new NativeCopy("ko", 0);
        }
    }

    /**
     * Returns the translation at this instance's column; the index is always 0..3 and every
     * variants array has four entries, so the lookup cannot go out of bounds.
     */
    String text(Message message) {
        return message.variants[index];
    }

    // Fills the message's %s placeholder with the given value.
    String format(Message message, String value) {
        // Locale.ROOT keeps formatting independent of the device locale. With OPEN_SERVICE in
        // English and value "YouTube", the template "Open %s" gives "Open YouTube". Templates
        // without %s come back unchanged because String.format ignores the extra argument. A null
        // value is rendered as "null".
        return String.format(Locale.ROOT, text(message), value);
    }

    /**
     * One constant per user-facing string. The constructor's parameter order fixes the column
     * order that forTag's indexes rely on.
     */
    enum Message {
        BACK("뒤로", "Back", "返回", "戻る"),
        HOME("서비스 홈", "Service home", "服务首页", "サービスのホーム"),
        BROWSER("브라우저에서 열기", "Open in browser", "在浏览器中打开", "ブラウザで開く"),
        EXIT("시청 종료", "Close player", "关闭播放器", "プレーヤーを閉じる"),
        /**
         * The placeholder sits where each language's word order needs it, for example at the front
         * in Korean and Japanese, so this text should go through format rather than text.
         */
        OPEN_SERVICE("%s 열기", "Open %s", "打开%s", "%sを開く"),
        HANDLE("영상 창 높이 조절 손잡이", "Drag to adjust player height", "拖动以调整播放窗口高度", "動画ウィンドウの高さを調整"),
        UP("↑ 위로", "↑ Up", "↑ 上移", "↑ 上へ"),
        MOVE_UP("영상 창 위로", "Move player up", "上移播放窗口", "動画ウィンドウを上へ"),
        DOWN("↓ 아래로", "↓ Down", "↓ 下移", "↓ 下へ"),
        MOVE_DOWN("영상 창 아래로", "Move player down", "下移播放窗口", "動画ウィンドウを下へ"),
        SIZE("크기", "Size", "大小", "サイズ"),
        RESIZE("영상 창 크기 변경", "Change player size", "调整播放窗口大小", "動画ウィンドウのサイズを変更"),
        LOCK("고정", "Lock", "固定", "固定"),
        LOCK_POSITION("영상 위치 고정", "Lock player position", "固定播放窗口位置", "動画の位置を固定"),
        UNLOCK("해제", "Unlock", "解锁", "解除"),
        UNLOCK_POSITION("영상 위치 고정 해제", "Unlock player position", "解锁播放窗口位置", "動画の位置の固定を解除"),
        EXTERNAL_LINK("이 링크는 브라우저에서 열 수 있습니다.", "This link opens in a browser.", "此链接可在浏览器中打开。", "このリンクはブラウザで開けます。"),
        EXTERNAL_PAGE("이 페이지는 브라우저에서 열어 주세요.", "Open this page in a browser.", "请在浏览器中打开此页面。", "このページはブラウザで開いてください。"),
        SSL("보안 연결을 확인할 수 없습니다.", "Could not verify the secure connection.", "无法验证安全连接。", "安全な接続を確認できません。"),
        /**
         * Also a %s template that names the service inside the sentence; use format.
         */
        SERVICE_CONNECTION("%s 연결을 확인해 주세요.", "Check the connection to %s.", "请检查与%s的连接。", "%sへの接続を確認してください。"),
        SERVICE_BLOCKED("서비스에서 연결을 제한했습니다. ↗에서 브라우저로 열 수 있습니다.", "The service restricted access. Tap ↗ to open it in a browser.", "服务限制了访问。点按 ↗ 可在浏览器中打开。", "サービスにより接続が制限されました。↗ からブラウザで開けます。"),
        PLAYER_CLOSED("시청 화면이 종료되었습니다. 다시 열어 주세요.", "The player closed. Open it again.", "播放器已关闭，请重新打开。", "プレーヤーが終了しました。もう一度開いてください。"),
        DOWNLOAD_BROWSER("다운로드는 브라우저에서 이용해 주세요.", "Use a browser to download files.", "请使用浏览器下载文件。", "ダウンロードにはブラウザを使用してください。"),
        CANCEL("취소", "Cancel", "取消", "キャンセル"),
        OPEN("열기", "Open", "打开", "開く"),
        NO_BROWSER("브라우저가 설치되어 있지 않습니다.", "No browser is installed.", "未安装浏览器。", "ブラウザがインストールされていません。"),
        CAMERA_TITLE("카메라 촬영", "Camera", "相机拍摄", "カメラ撮影"),
        CLOSE("닫기", "Close", "关闭", "閉じる"),
        CLOSE_CAMERA("카메라 닫기", "Close camera", "关闭相机", "カメラを閉じる"),
        CAMERA_SELECTOR("촬영 카메라", "Capture camera", "拍摄相机", "撮影用カメラ"),
        LIVE_PREVIEW("실시간 카메라 미리보기", "Live camera preview", "相机实时预览", "カメラのライブプレビュー"),
        CONNECTING("카메라 연결 중…", "Connecting to camera…", "正在连接相机…", "カメラに接続中…"),
        MIRROR_IMAGE("좌우 반전", "Mirror preview", "镜像预览", "左右反転"),
        RECONNECT("다시 연결", "Reconnect", "重新连接", "再接続"),
        TAKE_PHOTO("사진 촬영", "Take photo", "拍照", "写真を撮る"),
        CONSENT("고객의 촬영·보관 동의를 확인해 주세요.", "Confirm the customer agrees to taking and storing the photo.", "请确认顾客同意拍摄并保存照片。", "撮影と写真の保存について、お客様の同意を確認してください。"),
        PREVIEW_READY("실시간 미리보기 · 원본은 좌우 반전 없이 저장됩니다.", "Live preview · Photos are saved without mirroring.", "实时预览 · 原图将以非镜像方式保存。", "ライブプレビュー · 写真は左右反転せずに保存されます。"),
        PERMISSION_OFF("카메라 권한이 꺼져 있습니다. 기기 설정에서 카메라를 허용해 주세요.", "Camera access is off. Allow it in device settings.", "相机权限已关闭，请在设备设置中允许使用相机。", "カメラの権限が無効です。端末設定でカメラを許可してください。"),
        FRONT("전면 카메라", "Front camera", "前置相机", "前面カメラ"),
        EXTERNAL("외장 카메라", "External camera", "外接相机", "外部カメラ"),
        REAR("후면 카메라", "Rear camera", "后置相机", "背面カメラ"),
        USB_CAMERA("USB 카메라", "USB camera", "USB 相机", "USB カメラ"),
        NO_CAMERA("연결된 카메라가 없습니다. USB 연결과 기기 카메라 설정을 확인해 주세요.", "No camera connected. Check the USB connection and device camera settings.", "未连接相机。请检查 USB 连接和设备的相机设置。", "カメラが接続されていません。USB 接続と端末のカメラ設定を確認してください。"),
        USB_DISCONNECTED("USB 카메라 연결이 해제되었습니다.", "The USB camera was disconnected.", "USB 相机已断开。", "USB カメラの接続が切れました。"),
        ALLOW_USB_ACCESS("USB 카메라 연결 권한을 허용해 주세요.", "Allow access to the USB camera.", "请允许访问 USB 相机。", "USB カメラへのアクセスを許可してください。"),
        /**
         * Ends with an opening parenthesis and no closing one, so the text is a prefix that needs
         * further text joined after it; format would add nothing here because it has no %s.
         */
        OPEN_FAILED("카메라를 열지 못했습니다. 다른 앱의 카메라 사용과 USB 연결을 확인해 주세요. (", "Could not open the camera. Check whether another app is using it and check the USB connection. (", "无法打开相机。请检查其他应用是否正在使用相机及 USB 连接。(", "カメラを開けません。他のアプリのカメラ使用状況と USB 接続を確認してください。("),
        NO_FRAMES("미리보기 영상이 도착하지 않습니다. 카메라를 다시 연결하거나 다른 카메라를 선택해 주세요.", "No preview received. Reconnect or select another camera.", "未收到预览画面。请重新连接或选择其他相机。", "プレビュー映像が届きません。再接続するか、別のカメラを選択してください。"),
        USB_DENIED("USB 카메라 접근 권한이 거부되었습니다. 다시 연결을 눌러 권한을 허용해 주세요.", "USB camera access was denied. Tap Reconnect to grant permission.", "USB 相机访问权限被拒绝。点按“重新连接”后授予权限。", "USB カメラへのアクセスが拒否されました。「再接続」を押して権限を許可してください。"),
        NO_FORMAT("카메라 영상 형식 없음", "No camera video format available", "没有可用的相机视频格式", "利用可能なカメラ映像形式がありません"),
        READ_FAILED("사진을 읽지 못했습니다. 다시 촬영해 주세요.", "Could not read the photo. Take it again.", "无法读取照片，请重新拍摄。", "写真を読み込めません。もう一度撮影してください。"),
        PREVIEW_FAILED("카메라 미리보기를 시작하지 못했습니다. 다시 연결해 주세요.", "Could not start the preview. Reconnect the camera.", "无法启动预览，请重新连接相机。", "プレビューを開始できません。再接続してください。"),
        CONFIG_FAILED("이 카메라의 미리보기 구성을 사용할 수 없습니다. 다른 카메라를 선택해 주세요.", "This camera does not support the preview configuration. Select another camera.", "此相机不支持当前预览配置，请选择其他相机。", "このカメラではプレビュー設定を使用できません。別のカメラを選択してください。"),
        PREVIEW_CONNECT_FAILED("카메라 미리보기 연결에 실패했습니다.", "Could not connect to the camera preview.", "无法连接相机预览。", "カメラのプレビューに接続できませんでした。"),
        DISCONNECTED("카메라 연결이 해제되었습니다.", "The camera was disconnected.", "相机已断开。", "カメラの接続が切れました。"),
        CAMERA_BUSY("다른 앱이 카메라를 사용 중입니다. 다른 카메라 화면을 닫고 다시 연결해 주세요.", "Another app is using the camera. Close its camera screen and reconnect.", "其他应用正在使用相机。请关闭其相机画面并重新连接。", "他のアプリがカメラを使用中です。そのカメラ画面を閉じて再接続してください。"),
        /**
         * Ends in "(CAMERA_", so the full message exists only after more text is appended;
         * DIRECT_START_ERROR below has the same shape.
         */
        START_ERROR("카메라를 시작하지 못했습니다. (CAMERA_", "Could not start the camera. (CAMERA_", "无法启动相机。(CAMERA_", "カメラを起動できません。(CAMERA_"),
        NO_RESOLUTION("지원되는 카메라 해상도 없음", "No supported camera resolution", "没有支持的相机分辨率", "対応するカメラ解像度がありません"),
        CHECK_USB("USB 권한 또는 연결 확인 필요", "Check USB permissions and connection", "请检查 USB 权限和连接", "USB の権限と接続を確認してください"),
        USB_FORMAT("USB 카메라 영상 형식을 읽지 못했습니다.", "Could not read the USB camera video format.", "无法读取 USB 相机的视频格式。", "USB カメラの映像形式を読み取れません。"),
        USB_CONVERT("USB 카메라 사진 변환에 실패했습니다.", "Could not convert the USB camera photo.", "USB 相机照片转换失败。", "USB カメラの写真を変換できませんでした。"),
        CAPTURING("촬영 중…", "Capturing…", "正在拍摄…", "撮影中…"),
        SAVING("사진을 저장하고 있습니다…", "Saving photo…", "正在保存照片…", "写真を保存しています…"),
        SHOT_FAILED("사진 촬영에 실패했습니다. 다시 연결 후 촬영해 주세요.", "Capture failed. Reconnect and take the photo again.", "拍摄失败。请重新连接后再拍摄。", "撮影できませんでした。再接続して撮り直してください。"),
        NOT_READY("카메라가 준비되지 않았습니다. 다시 연결해 주세요.", "Camera is not ready. Reconnect it.", "相机尚未就绪，请重新连接。", "カメラの準備ができていません。再接続してください。"),
        SHOT_INCOMPLETE("사진 촬영을 완료하지 못했습니다. 다시 연결해 주세요.", "Could not complete capture. Reconnect the camera.", "未能完成拍摄，请重新连接相机。", "撮影を完了できませんでした。再接続してください。"),
        SHOT_TIMEOUT("사진 촬영 응답 시간이 초과되었습니다. 다시 연결해 주세요.", "Camera capture timed out. Reconnect the camera.", "拍摄响应超时，请重新连接相机。", "撮影がタイムアウトしました。再接続してください。"),
        CHECK_YOUTUBE("YouTube 주소를 확인해 주세요.", "Check the YouTube address.", "请检查 YouTube 地址。", "YouTube のアドレスを確認してください。"),
        CHECK_URL("지원하는 콘텐츠 서비스 주소를 확인해 주세요.", "Check that the address belongs to a supported content service.", "请检查地址是否属于支持的内容服务。", "対応するコンテンツサービスのアドレスを確認してください。"),
        USE_PREVIEW("실시간 카메라 화면에서 사진 촬영을 눌러 주세요.", "Tap Take photo in the live camera view.", "请在实时相机画面中点按“拍照”。", "カメラのプレビュー画面で「写真を撮る」を押してください。"),
        CHECK_CAPTURE("촬영 요청을 확인해 주세요.", "Check the capture request.", "请检查拍摄请求。", "撮影リクエストを確認してください。"),
        CAMERA_ACCESS("먼저 카메라 권한을 허용해 주세요.", "Allow camera access first.", "请先允许使用相机。", "先にカメラへのアクセスを許可してください。"),
        SHOT_BUSY("앞선 카메라 촬영을 처리 중입니다.", "The previous capture is still in progress.", "上一张照片仍在拍摄中。", "前の撮影を処理中です。"),
        NO_CAMERA_SERVICE("이 기기에 Android 카메라 서비스가 없습니다. USB 카메라 항목을 선택해 주세요.", "This device has no Android camera service. Select a USB camera.", "此设备没有 Android 相机服务，请选择 USB 相机。", "この端末には Android のカメラサービスがありません。USB カメラを選択してください。"),
        NO_DEVICE_CAMERA("사용 가능한 기기 카메라가 없습니다. USB 카메라가 연결되어 있다면 촬영 카메라에서 USB 항목을 선택해 주세요.", "No device camera is available. If a USB camera is connected, select it in the camera list.", "没有可用的设备相机。如已连接 USB 相机，请在相机列表中选择。", "使用できる端末カメラがありません。USB カメラを接続している場合は一覧から選択してください。"),
        NO_JPEG("이 카메라는 JPEG 촬영을 제공하지 않습니다.", "This camera does not support JPEG capture.", "此相机不支持 JPEG 拍摄。", "このカメラは JPEG 撮影に対応していません。"),
        /**
         * Ends with a colon and no detail, so it is a prefix for text placed after it; Chinese and
         * Japanese use the full-width colon.
         */
        FRAME_FAILED("카메라 프레임 촬영 실패: ", "Camera frame capture failed: ", "相机帧拍摄失败：", "カメラのフレーム撮影に失敗しました："),
        OUTPUT_FAILED("카메라 출력 구성 실패", "Could not configure camera output.", "相机输出配置失败。", "カメラ出力を設定できません。"),
        FRAME_TIMEOUT("카메라 촬영 응답 시간이 초과되었습니다.", "Camera capture timed out.", "相机拍摄超时。", "撮影がタイムアウトしました。"),
        /**
         * Unlike the start-error prefixes, this text and CAMERA_DISABLED close their parentheses
         * and carry the fixed code in all four languages.
         */
        CAMERA_IN_USE("다른 앱이나 미리보기에서 카메라를 사용 중입니다. 카메라를 사용하는 화면을 닫고 다시 촬영해 주세요. (CAMERA_IN_USE)", "Another app or preview is using the camera. Close it and try again. (CAMERA_IN_USE)", "其他应用或预览正在使用相机。请关闭后重试。(CAMERA_IN_USE)", "他のアプリまたはプレビューがカメラを使用中です。閉じて撮り直してください。(CAMERA_IN_USE)"),
        CAMERA_DISABLED("기기 설정 또는 관리 정책에서 카메라 사용을 차단했습니다. 카메라 접근 설정을 확인해 주세요. (CAMERA_DISABLED)", "Camera use is blocked by device settings or policy. Check camera access. (CAMERA_DISABLED)", "设备设置或管理策略阻止了相机使用，请检查相机访问设置。(CAMERA_DISABLED)", "端末設定または管理ポリシーでカメラが無効です。アクセス設定を確認してください。(CAMERA_DISABLED)"),
        DIRECT_START_ERROR("카메라를 시작하지 못했습니다. 다시 연결한 뒤 재시도해 주세요. (CAMERA_", "Could not start the camera. Reconnect and try again. (CAMERA_", "无法启动相机。请重新连接后重试。(CAMERA_", "カメラを起動できません。再接続してもう一度お試しください。(CAMERA_"),
        BACKGROUND("앱이 백그라운드로 전환되어 촬영을 중지했습니다.", "Capture stopped because the app moved to the background.", "应用已切换到后台，拍摄已停止。", "アプリがバックグラウンドになったため撮影を停止しました。"),
        USB_ACCESS_FIRST("USB 카메라 접근 권한을 먼저 허용해 주세요.", "Allow USB camera access first.", "请先允许访问 USB 相机。", "先に USB カメラへのアクセスを許可してください。"),
        USB_BUSY("USB 촬영이 처리 중입니다.", "A USB capture is already in progress.", "USB 拍摄正在进行。", "USB カメラで撮影中です。"),
        /**
         * Joining this prefix, a detail string and UVC_CHECK in English gives "Could not open the
         * UVC camera: <detail>. Check camera use, power and compatibility."
         */
        UVC_OPEN("UVC 열기 실패: ", "Could not open the UVC camera: ", "无法打开 UVC 相机：", "UVC カメラを開けません："),
        /**
         * Starts with a period, full-width in Chinese and Japanese, because it continues a
         * sentence rather than standing alone.
         */
        UVC_CHECK(". 카메라 점유, 전원, 호환성을 확인해 주세요.", ". Check camera use, power and compatibility.", "。请检查相机占用情况、电源和兼容性。", "。カメラの使用状況、電源、互換性を確認してください。"),
        UVC_JPEG("UVC JPEG 변환 실패", "UVC JPEG conversion failed.", "UVC JPEG 转换失败。", "UVC の JPEG 変換に失敗しました。"),
        USB_TIMEOUT("USB 카메라 프레임 응답 시간이 초과되었습니다. 카메라 형식과 USB 전원을 확인해 주세요.", "The USB camera frame timed out. Check the camera format and USB power.", "USB 相机画面响应超时。请检查相机格式和 USB 电源。", "USB カメラの映像がタイムアウトしました。カメラの形式と USB 電源を確認してください。"),
        USB_STOP("USB 카메라 촬영을 중지했습니다.", "USB camera capture stopped.", "USB 相机拍摄已停止。", "USB カメラの撮影を停止しました。");

        /**
         * Always exactly four entries in the column order described above, read only through
         * NativeCopy.text.
         */
        final String[] variants;

        /**
         * The argument order must match the indexes in forTag. Swapping two parameters here would
         * show one language's text to users of another.
         */
        Message(String korean, String english, String chinese, String japanese) {
            variants = new String[]{korean, english, chinese, japanese};
        }
    }
}
