// Stand-in for a store billing service, written from its caller (Upgrade). It takes no payment and
// answers unpaid; only tests may set `paid` to true. Nothing in the app sets it.
package billing;

import android.content.Context;

public class Billing {

    public static boolean paid = false;

    public static boolean purchase(Context context) {
        return paid;
    }
}
