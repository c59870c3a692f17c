/*
 * Checks Lang's fallbacks and that the two bundled language files agree: the same keys, and the
 * same placeholders in the same order for each key.
 */
package cn.belveren.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LangTest {

    @Test
    void missingLanguageKeyOrArgumentFallsBack() {
        // fr_fr has no language file, so English text is expected.
        Lang.load(null, "fr_fr");
        assertEquals("online", Lang.t("qqbot.me.online"));
        // An unknown key comes back unchanged.
        assertEquals("qqbot.nope", Lang.t("qqbot.nope"));
        // The test expects the three-argument call to give the same string as the call with no
        // arguments.
        assertEquals(Lang.t("qqbot.ping.result"), Lang.t("qqbot.ping.result", "Srv", "Steve", "42"));
    }

    @Test
    void chineseTakesTheSameArgumentsAsEnglish() {
        Map<String, String> en = read("en_us");
        Map<String, String> zh = read("zh_cn");
        assertEquals(en.keySet(), zh.keySet());
        // Compares each key's placeholder list in order, with the key as the failure message.
        en.forEach((key, text) -> assertEquals(placeholders(text), placeholders(zh.get(key)), key));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> read(String lang) {
        // Loads the bundled JSON from the classpath; each value is used as a string.
        return new Gson().fromJson(new InputStreamReader(
                LangTest.class.getResourceAsStream("/assets/qqbot/lang/" + lang + ".json"),
                StandardCharsets.UTF_8), Map.class);
    }

    private static List<String> placeholders(String text) {
        List<String> found = new ArrayList<>();
        // Matches %s and %d and one-digit positional forms: "Hi %s, %2$d" gives ["%s", "%2$d"],
        // while "%10$s" gives nothing.
        Matcher m = Pattern.compile("%(\\d\\$)?[sd]").matcher(text);
        while (m.find()) {
            found.add(m.group());
        }
        return found;
    }
}
