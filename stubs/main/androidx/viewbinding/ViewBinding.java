// Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: only what the
// generated-style bindings in com.car.supercarsound.databinding call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
