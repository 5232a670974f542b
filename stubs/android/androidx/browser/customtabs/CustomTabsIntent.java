// Stand-in for androidx.browser's CustomTabsIntent: a custom tab here is a plain ACTION_VIEW intent
// for the address (the toolbar colour is kept but has no effect).
package androidx.browser.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CustomTabsIntent {
    private final int toolbarColor;

    private CustomTabsIntent(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public void launchUrl(Context context, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class Builder {
        private int toolbarColor;

        public Builder() {
        }

        public Builder setToolbarColor(int color) {
            this.toolbarColor = color;
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(toolbarColor);
        }
    }
}
