/*
 * Holds an HTML string and its parsed Spanned form, which setHtml rebuilds on every call, along
 * with a plain title.
 */
package ajk.http.downloader;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlText {
    private Spanned spanned;
    private String html,title;

    HtmlText(){
    }

    HtmlText(String html){
        setTitle("");
        setHtml(html);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Spanned getSpanned() {
        return spanned;
    }

    public void setHtml(String html) {
        this.html = html;
        // From API 24, parsing uses the compact mode flag; older versions fall back to the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            spanned=Html.fromHtml(html,Html.FROM_HTML_MODE_COMPACT);
        else
            spanned= Html.fromHtml(html);
    }
}
