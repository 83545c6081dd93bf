/*
 * The "How to use" text in several languages, each named in its own language for the pick list.
 * NAMES, CODES, RTL and the texts share one index. indexOf and phoneDefault fall back to English,
 * index 0, so their result is always a valid index. translate opens a translation page for the
 * English text, for a language that is not in the list.
 */
package com.soldezo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/** How-to texts and language helpers. */
final class HowTo {
    private HowTo() {}

    static final String[] NAMES = {"English", "Español", "العربية"};
    static final String[] CODES = {"en", "es", "ar"};
    static final boolean[] RTL = {false, false, true};

    private static final String[] TEXTS = {
        "1. Sign in with the user id and password from your seller, or with Google. New here? "
        + "Create a free account: the free demo runs 7 days, once for each phone. If the link back "
        + "from the browser does not open the app, tap \"Type the code from the browser page\".\n\n"
        + "2. Turn on both Wi-Fi and mobile data.\n\n"
        + "3. Press the power button. The first time, Android asks to allow a VPN connection: "
        + "allow it. On Android 13 and newer also allow notifications.\n\n"
        + "4. Mode: \"Combine\" uses all networks together for the most speed. \"Best network\" "
        + "uses the fastest network only and keeps the other one as backup.\n\n"
        + "5. \"Check speed\" measures each network. This check uses some data.\n\n"
        + "6. Location: \"My location\" uses your own internet. If your plan has other "
        + "locations, tap one to go out there. \"Choose apps\" decides which apps use it "
        + "(Android 10 and newer). \"Data saver\" lets only the apps you tick use the internet.\n\n"
        + "7. Data control: set a daily or monthly limit for each network, in steps of 0.5 GB. "
        + "A network that reaches its limit is not used until the next day or month.\n\n"
        + "8. Kill switch: if the chosen location stops working, nothing goes out. For the "
        + "strongest protection turn on \"Always-on\" and \"Block connections without it\" in the "
        + "phone's connection settings.\n\n"
        + "9. Problems? Open \"Details\" and tap \"Send log to my seller\". Tap the Phone ID on "
        + "the sign-in page to copy it.",

        "1. Inicia sesión con el usuario y la contraseña de tu vendedor, o con Google. ¿Eres "
        + "nuevo? Crea una cuenta gratis: la prueba dura 7 días, una vez por teléfono. Si el "
        + "enlace del navegador no abre la app, toca \"Type the code from the browser page\" y "
        + "escribe el código.\n\n"
        + "2. Activa el Wi-Fi y los datos móviles.\n\n"
        + "3. Pulsa el botón de encendido. La primera vez Android pide permitir una conexión VPN: "
        + "permítela. En Android 13 o más reciente permite también las notificaciones.\n\n"
        + "4. Modo: \"Combine\" usa todas las redes juntas para la mayor velocidad. \"Best "
        + "network\" usa solo la red más rápida y guarda la otra de reserva.\n\n"
        + "5. \"Check speed\" mide cada red. Esta prueba gasta algunos datos.\n\n"
        + "6. Ubicación: \"My location\" usa tu propio internet. Si tu plan tiene otras "
        + "ubicaciones, toca una para salir por allí. \"Choose apps\" elige qué apps la usan "
        + "(Android 10 o más reciente). \"Data saver\" deja usar internet solo a las apps "
        + "marcadas.\n\n"
        + "7. Control de datos: pon un límite diario o mensual para cada red, en pasos de 0,5 GB. "
        + "Una red que llega a su límite no se usa hasta el día o el mes siguiente.\n\n"
        + "8. Kill switch: si la ubicación elegida deja de funcionar, no sale nada. Para la mayor "
        + "protección activa \"Siempre activada\" y \"Bloquear conexiones sin VPN\" en los ajustes "
        + "de conexión del teléfono.\n\n"
        + "9. ¿Problemas? Abre \"Details\" y toca \"Send log to my seller\". Toca el Phone ID en "
        + "la página de inicio de sesión para copiarlo.",

        "1. سجّل الدخول باسم المستخدم وكلمة المرور من البائع، أو باستخدام Google. جديد هنا؟ "
        + "أنشئ حسابًا مجانيًا: التجربة المجانية 7 أيام، مرة واحدة لكل هاتف. إذا لم يفتح الرابط "
        + "من المتصفح التطبيق، فاضغط \"Type the code from the browser page\" واكتب الرمز.\n\n"
        + "2. شغّل Wi-Fi وبيانات الجوال معًا.\n\n"
        + "3. اضغط زر التشغيل. في المرة الأولى يطلب Android السماح باتصال VPN: اسمح به. "
        + "في Android 13 وما بعده اسمح أيضًا بالإشعارات.\n\n"
        + "4. الوضع: \"Combine\" يستخدم كل الشبكات معًا لأعلى سرعة. \"Best network\" يستخدم "
        + "أسرع شبكة فقط ويُبقي الأخرى احتياطًا.\n\n"
        + "5. \"Check speed\" يقيس سرعة كل شبكة. هذا الفحص يستهلك بعض البيانات.\n\n"
        + "6. الموقع: \"My location\" يستخدم الإنترنت الخاص بك. إذا كانت خطتك تشمل مواقع أخرى، "
        + "فاضغط أحدها للخروج من هناك. \"Choose apps\" يحدد التطبيقات التي تستخدمه "
        + "(Android 10 وما بعده). \"Data saver\" يسمح بالإنترنت للتطبيقات التي تختارها فقط.\n\n"
        + "7. التحكم في البيانات: حدّد حدًا يوميًا أو شهريًا لكل شبكة بخطوات 0.5 GB. الشبكة "
        + "التي تبلغ حدها لا تُستخدم حتى اليوم أو الشهر التالي.\n\n"
        + "8. مفتاح الإيقاف: إذا توقف الموقع المختار عن العمل فلا يخرج شيء. لأقوى حماية شغّل "
        + "\"التشغيل الدائم\" و\"حظر الاتصالات بدون VPN\" في إعدادات اتصال الهاتف.\n\n"
        + "9. مشكلة؟ افتح \"Details\" واضغط \"Send log to my seller\". اضغط Phone ID في صفحة "
        + "تسجيل الدخول لنسخه.",
    };

    static String text(int i) { return TEXTS[i]; }

    /** Unknown or stale codes give English, so the result can be used as an index directly. */
    static int indexOf(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return 0;
    }

    static int phoneDefault() {
        return indexOf(Locale.getDefault().getLanguage());
    }

    /** Opens Google Translate with the English text, towards the phone's language. */
    static void translate(Activity a) {
        Uri u = Uri.parse("https://translate.google.com/").buildUpon()
                .appendQueryParameter("sl", "en")
                .appendQueryParameter("tl", Locale.getDefault().getLanguage())
                .appendQueryParameter("text", TEXTS[0])
                .appendQueryParameter("op", "translate").build();
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (RuntimeException e) {
            Toast.makeText(a, "No web browser was found on this phone.", Toast.LENGTH_SHORT).show();
        }
    }
}
