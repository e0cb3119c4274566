package com.velnotro.nfc.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velnotro.nfc.ServiceTest;

import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import service.Store;
import service.TripApi;

import static host.AppHost.await;
import static org.robolectric.Shadows.shadowOf;

/** What the settings tests share: a signed-in user with a whole profile, members, touches and dialogs. */
abstract class SettingsTestBase extends ServiceTest {

    static final String USER = "salim@example.com";

    /** The service's first nationality (ID, Nationality1) and first ID card type. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> nationality() {
        Map<String, Object> lists = (Map<String, Object>) TripApi.GetDropdowns(new HashMap<String, String>());
        return ((List<Map<String, Object>>) lists.get("NationalityList")).get(0);
    }

    @SuppressWarnings("unchecked")
    static String idType() {
        Map<String, Object> lists = (Map<String, Object>) TripApi.GetDropdowns(new HashMap<String, String>());
        return String.valueOf(((List<Object>) lists.get("IDCardList")).get(0));
    }

    /** Signed in, with every profile field the account screens show. */
    static Map<String, Object> signedInWithProfile() {
        Map<String, Object> user = signIn(USER, "");
        user.put("Gender", "Male");
        user.put("BirthDate", "1990-05-14");
        user.put("NationalityID", String.valueOf(nationality().get("ID")));
        user.put("IDCardType", idType());
        user.put("IDCardNo", "A1234567");
        user.put("IDCardExpiryDate", "2030-01-31");
        return user;
    }

    /** A member of the signed-in user, stored at the service as AddMember stores one. */
    static Map<String, Object> member(int id, String name, String idCardNo) {
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("ID", String.valueOf(id));
        member.put("MemberCode", "M" + id);
        member.put("UserName", USER);
        member.put("MemberName", name);
        member.put("BirthDate", "1985-02-20");
        member.put("Gender", "Male");
        member.put("AgeType", "Adult");
        member.put("NationalityID", String.valueOf(nationality().get("ID")));
        member.put("IDCardType", idType());
        member.put("IDCardNo", idCardNo);
        Store.table("members").add(member);
        return member;
    }

    /** A finger put down on the view, then each action given, all passed on by the view's row. */
    static void touch(View view, int... actions) {
        ViewGroup row = (ViewGroup) view.getParent();
        float x = view.getLeft() + 1, y = view.getTop() + 1;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int action : actions) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_UP);
    }

    /** The support-library alert dialog shown last, once it is on screen. */
    static AlertDialog latestAlert() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog; its listener runs from the main looper. */
    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
}
