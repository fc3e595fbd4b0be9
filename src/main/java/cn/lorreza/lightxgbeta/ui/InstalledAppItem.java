/*
 * Draws one entry of the installed-app list for a given index. It takes the app at that index from
 * items and keeps a SelectAppOnClick for it in the composition, which calls select with that app.
 * It then renders a SettingRow from the app's label and package name. Compose passes a change
 * mask, and the row is skipped when the scope and index are reported unchanged.
 */
package cn.lorreza.lightxgbeta.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/** Item content of the installed-app list: one row per app that selects the app when clicked. */
public final class InstalledAppItem implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final Function1<? super LaunchableApp, Unit> select;

    public InstalledAppItem(List<?> items, Function1<? super LaunchableApp, Unit> select) {
        this.items = items;
        this.select = select;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer indexBoxed, Composer composer, Integer changedBoxed) {
        int index = indexBoxed;
        int changed = changedBoxed;
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int maskedChanged = changed;
        // Mask 6 holds the scope's state. If the caller left it unset, the composer is asked,
        // giving 4 for changed or 2 for the same.
        if ((changed & 6) == 0) {
            maskedChanged = (composer.changed(scope) ? 4 : 2) | changed;
        }
        // Mask 0x30 does the same for index, giving 32 for changed or 16 for the same.
        if ((changed & 0x30) == 0) {
            maskedChanged |= composer.changed(index) ? 32 : 16;
        }
        // The body runs unless maskedChanged & 0x93 equals 146, which is 2 (scope same) + 16
        // (index same) + 0x80. For example, a changed scope puts 4 in place of 2, so there is no
        // match and the row is drawn again.
        if (composer.shouldExecute((maskedChanged & 0x93) != 146, maskedChanged & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, maskedChanged, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Assumes the element at index is a LaunchableApp; the cast throws otherwise.
            LaunchableApp app = (LaunchableApp) items.get(index);
            composer.startReplaceGroup(2007598233);
            ComposerKt.sourceInformation(composer, "CN(app)*157@8446L15,157@8407L54:CustomFeatureScreen.kt#bz0yj3");
            String label = app.getLabel();
            String packageName = app.getPackageName();
            ComposerKt.sourceInformationMarkerStart(composer, 896046435, "CC(remember):CustomFeatureScreen.kt#9igjgp");
            // Reuse the remembered click handler unless the callback or the app changed.
            boolean invalid = composer.changed(select) | composer.changed(app);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new SelectAppOnClick(select, app);
                composer.updateRememberedValue(remembered);
            }
            Function0<?> onClick = (Function0<?>) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Clicking the row runs the remembered handler, which calls select with this app.
            CampusComponentsKt.SettingRow(label, packageName, null, null, (Function0<Unit>) onClick, composer, 0, 12);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skipping keeps the row drawn last time.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
