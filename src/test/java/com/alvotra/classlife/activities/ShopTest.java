/*
 * Robolectric tests of the coin shop reached from the class page's drawer, using the stub server
 * and a swappable billing store. shop() creates a user with a class and signs in. It waits until
 * the daily bonus has raised the server balance and the app's user shows the same figure, then
 * saves that figure in coins. Every expected balance is worked out from that saved figure. The
 * static helpers find the catalogue grid, render product rows, and read the balance and the latest
 * alert text. Tests that need paid billing set IabHelper.store before calling shop(), and the
 * @After hook sets it back to NO_BILLING.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.AccountJobsTest.type;
import static com.alvotra.classlife.activities.GamesTest.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.fragments.MagazineFragment;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.PaidStore;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;
import com.alvotra.classlife.util.IabHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The coin shop: its levels, buying with coins, ordering a product, and coins from the store. */
@RunWith(HostRunner.class)
public class ShopTest extends HostTest {

    /**
     * Token of the shop's user, for server checks.
     */
    String me;
    /**
     * Balance after the daily bonus; each expected balance is this plus or minus a price.
     */
    int coins;

    @After
    public void storeUnpaid() {
        // IabHelper.store is static, so a paid store set by one test would otherwise carry over to
        // the next test.
        IabHelper.store = IabHelper.NO_BILLING;
    }

    /** A new user with a class, on the class page's shop with its top level shown, once the day's bonus is in. */
    ClassPage shop() throws Exception {
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Лена");
        StubClient.newKlass(me, "6В", "ccc", 101);
        // The balance before the bonus; the wait needs the server figure to rise above it.
        int before = StubClient.me(me).getInt("coins");
        signIn(me);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // Both conditions are needed: the bonus must be credited, and the app must hold the same
        // balance, or the saved baseline could be stale.
        Wait.until("the day's bonus", () -> StubClient.me(me).getInt("coins") > before && StubClient.me(me).getInt("coins") == app().getUser_2().getCoins());
        coins = app().getUser_2().getCoins();
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 9, 9);
        // Drawer row 9 opens the shop; the grid may appear only after the fragment's view is
        // created.
        Wait.until("the catalogue", () -> grid(page) != null && grid(page).getCount() > 0);
        return page;
    }

    static GridView grid(ClassPage page) {
        Fragment f = page.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Returns null while another fragment fills the frame or its view is not yet created, so
        // callers can poll until the catalogue appears.
        return f instanceof MagazineFragment && f.getView() != null ? (GridView) f.getView().findViewById(R.id.magazine_gridView_id) : null;
    }

    static View row(BuyMonetaPage shop, int position) {
        ListView list = (ListView) shop.findViewById(R.id.inAppProductsList);
        // A fresh row view from the adapter, so clicks reach the listeners the adapter sets,
        // without relying on list layout.
        return list.getAdapter().getView(position, null, list);
    }

    static String balance(BuyMonetaPage shop) {
        return ((TextView) shop.findViewById(R.id.balanceValTV)).getText().toString();
    }

    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, or when the latest dialog has no alertMessage view, such
        // as the refill prompt.
        return d == null || d.findViewById(R.id.alertMessage) == null ? null : ((TextView) d.findViewById(R.id.alertMessage)).getText().toString();
    }

    /** The coins shop, from the drawer's refill button. */
    static BuyMonetaPage coinsShop(ClassPage page) {
        ListView drawer = (ListView) page.findViewById(R.id.drawerList);
        // The refill button sits in the drawer's header row, position 0.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.reFillCoinsBtn).performClick();
        BuyMonetaPage coins = next(page, BuyMonetaPage.class);
        // The coins shop is always opened with the catalogue item whose id is 1.
        assertEquals(1, coins.getIntent().<com.alvotra.classlife.entities.MagazinItem>getParcelableExtra("magazinItem").getId());
        return coins;
    }

    /** A category opens its level; an item bought with coins lowers the balance and shows as bought; too few coins prompt a refill from the coins shop. */
    @Test
    public void buyWithCoinsThroughTheLevels() throws Exception {
        ClassPage page = shop();
        GridView top = grid(page);
        // The top level has three categories; position 1 leads to a level with a single entry.
        assertEquals(3, top.getCount());
        top.performItemClick(null, 1, 1);
        // Comparing with the old grid makes sure the wait sees the new level's fragment and not
        // the top one.
        Wait.until("the games level", () -> grid(page) != top && grid(page).getCount() == 1);
        grid(page).performItemClick(null, 0, 0);
        BuyMonetaPage hints = next(page, BuyMonetaPage.class);
        assertEquals(String.valueOf(coins), balance(hints));

        row(hints, 1).findViewById(R.id.shopBlock).performClick();
        // The server prices row 1 at 8 coins: a baseline of 20 must show 12.
        Wait.until("the purchase", () -> balance(hints).equals(String.valueOf(coins - 8)));
        assertEquals(hints.getString(R.string.purchase_success), alert());
        // A bought item shows the purchased text in place of its price.
        assertEquals(hints.getString(R.string.purchased_text), ((TextView) row(hints, 1).findViewById(R.id.productPrice)).getText().toString());
        JSONArray inventory = StubClient.get("/api/inventory?token=" + me).getJSONArray("data");
        // The purchase reaches the server as an inventory entry keyed by the item.
        assertEquals("tttHint", inventory.getJSONObject(0).getString("itemKey"));

        row(hints, 0).findViewById(R.id.shopBlock).performClick();
        // Row 0 costs more than the coins left, so a refill prompt opens instead of a purchase.
        Wait.until("the refill prompt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.refill_balance_toTV) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The shortfall is 5 minus the balance left: a balance of 2 asks for 3 more.
        assertEquals(String.format(hints.getString(R.string.refill_balance_to), 5 - (coins - 8)), ((TextView) prompt.findViewById(R.id.refill_balance_toTV)).getText().toString());
        prompt.findViewById(R.id.refillBalanceBtn).performClick();
        BuyMonetaPage refill = next(hints, BuyMonetaPage.class);
        assertEquals(1, refill.getIntent().<com.alvotra.classlife.entities.MagazinItem>getParcelableExtra("magazinItem").getId());
        // The refused purchase must not touch the server balance.
        assertEquals(coins - 8, StubClient.me(me).getInt("coins"));
    }

    /** A physical product is ordered with a phone and an email, both required. */
    @Test
    public void orderAProductWithPhoneAndEmail() throws Exception {
        ClassPage page = shop();
        // Position 2 on the top level is the prizes category.
        grid(page).performItemClick(null, 2, 2);
        BuyMonetaPage prizes = next(page, BuyMonetaPage.class);
        row(prizes, 0).findViewById(R.id.shopBlock).performClick();
        ProductInfoPage product = next(prizes, ProductInfoPage.class);

        // An empty phone number blocks the order and sets an error on the field.
        type(product, R.id.mobileNumTV, "");
        product.findViewById(R.id.balanceBottomBlock).performClick();
        assertEquals(product.getString(R.string.required_phone_alert), ((EditText) product.findViewById(R.id.mobileNumTV)).getError().toString());
        // With a valid phone, the email check is reached next.
        type(product, R.id.mobileNumTV, "+79990001122");
        type(product, R.id.emailTV, "");
        product.findViewById(R.id.balanceBottomBlock).performClick();
        assertEquals(product.getString(R.string.required_email_alert), ((EditText) product.findViewById(R.id.emailTV)).getError().toString());

        type(product, R.id.emailTV, "lena@mail.example");
        type(product, R.id.extraInfTV, "после обеда");
        product.findViewById(R.id.balanceBottomBlock).performClick();
        Wait.until("the order", () -> product.getString(R.string.purchase_success).equals(alert()));
        // The order costs 10 coins, and the app's user shows the new balance.
        assertEquals(coins - 10, app().getUser_2().getCoins());
        JSONArray orders = StubClient.get("/stub/orders").getJSONArray("data");
        // The stub records orders in sequence; the last one is this test's order.
        assertEquals("+79990001122", orders.getJSONObject(orders.length() - 1).getString("phone"));
        assertEquals("после обеда", orders.getJSONObject(orders.length() - 1).getString("comment"));
    }

    /** Without billing on the device the coins shop lists nothing to buy, and nothing is credited. */
    @Test
    public void theCoinsShopWithoutBilling() throws Exception {
        BuyMonetaPage coinsShop = coinsShop(shop());
        // Runs the queued main-thread work so the empty product list is final before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) coinsShop.findViewById(R.id.inAppProductsList)).getAdapter().getCount());
        // With nothing to sell, the refill button is hidden.
        assertEquals(View.GONE, coinsShop.findViewById(R.id.refillBalanceBtn).getVisibility());
        assertEquals(coins, StubClient.me(me).getInt("coins"));
    }

    /** A paid store purchase is consumed and credited against its receipt; one carrying another payload is refused by the page. */
    @Test
    public void aPaidPurchaseIsCreditedAgainstItsReceipt() throws Exception {
        // A store that completes payments; it must be set before shop() so the coins shop uses it.
        IabHelper.store = new PaidStore(null);
        ClassPage page = shop();
        BuyMonetaPage coinsShop = coinsShop(page);
        // The store lists two coin packs.
        Wait.until("the store's products", () -> ((ListView) coinsShop.findViewById(R.id.inAppProductsList)).getCount() == 2);
        assertEquals("75 ₽", ((TextView) row(coinsShop, 0).findViewById(R.id.productPrice)).getText().toString());
        row(coinsShop, 0).findViewById(R.id.shopBlock).performClick();
        // The first pack credits 50 coins once its receipt is checked.
        Wait.until("the coins", () -> balance(coinsShop).equals(String.valueOf(coins + 50)));
        assertEquals(String.format(coinsShop.getString(R.string.you_buyed_n_moneta), 50), alert());
        assertEquals(coins + 50, StubClient.me(me).getInt("coins"));

        // This store returns a purchase whose payload is not the one the page asked for.
        IabHelper.store = new PaidStore("not-the-asked-one");
        BuyMonetaPage again = coinsShop(page);
        Wait.until("the store's products", () -> ((ListView) again.findViewById(R.id.inAppProductsList)).getCount() == 2);
        row(again, 1).findViewById(R.id.shopBlock).performClick();
        // The page refuses the mismatched purchase with the payload error toast.
        Wait.until("the refusal", () -> again.getString(R.string.error_payload).equals(ShadowToast.getTextOfLatestToast()));
        // The balance stays at the earlier credit, so nothing was added for the refused purchase.
        assertEquals(coins + 50, StubClient.me(me).getInt("coins"));
    }
}
