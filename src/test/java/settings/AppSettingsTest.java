/*
 * Exercises AppSettings under Robolectric with annotated fixture classes. loadFromJson fills
 * fields from JSON in which each setting is an object holding its value. store(Object) writes JSON
 * that loadFromJson reads back. bind builds one row of label and editor per annotated field inside
 * a ViewGroup, and store(ViewGroup) copies the edited views back into the bound object. The tests
 * that call store with only the container rely on bind having tied that container to its object.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * Superclass fixture: its annotated field must be loaded, stored and bound after the
     * subclass's own fields, and its description text appears as both the row label and the JSON
     * description.
     */
    public static class Base {
        @SettingsField(name = "base", description = "Base")
        public int base = 1;
    }

    /**
     * Element type of Prefs.items. Each list element is read and written as an object of its own
     * annotated fields.
     */
    public static class Item {
        @SettingsField(name = "n")
        public String n = "";
    }

    /**
     * Nested settings object, bound as a collapsible group holding rows of its own.
     */
    public static class Inner {
        @SettingsField(name = "flag")
        public boolean flag;
    }

    /**
     * The order values 0 to 5 fix the first six rows, and fields without an order follow in
     * declaration order. The type attribute names the element kind of a list ("int", "long",
     * "bool", "byte", "string") or selects a password or pin editor.
     */
    public static class Prefs extends Base {
        /**
         * options is a JSON list of k/v pairs. The spinner shows the v texts and the field takes
         * the k of the chosen entry, so the default 9 corresponds to "nine", the second entry.
         */
        @SettingsField(name = "mode", order = 3, options = "{\"type\":\"list\",\"value\":[{\"k\":5,\"v\":\"five\"},{\"k\":9,\"v\":\"nine\"}]}")
        public int mode = 9;
        /**
         * descrId names the platform string resource android.R.string.ok, which Robolectric
         * resolves to "OK". That text becomes the row label and the stored description.
         */
        @SettingsField(name = "pwd", order = 1, type = "password", descrId = android.R.string.ok)
        public String pwd = "p";
        @SettingsField(name = "i", order = 2)
        public int i = 7;
        @SettingsField(name = "b", order = 0)
        public boolean b;
        @SettingsField(name = "inner", order = 4)
        public Inner inner = new Inner();
        @SettingsField(name = "pin", order = 5, type = "pin")
        public String pin = "1234";
        @SettingsField(name = "l")
        public long l;
        @SettingsField(name = "li", type = "int")
        public List<Integer> li = new ArrayList<>();
        @SettingsField(name = "ll", type = "long")
        public List<Long> ll = new ArrayList<>();
        @SettingsField(name = "lb", type = "bool")
        public List<Boolean> lb = new ArrayList<>();
        @SettingsField(name = "ly", type = "byte")
        public List<Byte> ly = new ArrayList<>();
        @SettingsField(name = "ls", type = "string")
        public List<String> ls = new ArrayList<>();
        @SettingsField(name = "items", elementClass = Item.class)
        public List<Item> items = new ArrayList<>();
    }

    public static class Boxed {
        @SettingsField(name = "bi", order = 0)
        public Integer bi = 1;
        @SettingsField(name = "bb", order = 1)
        public Boolean bb = false;
        @SettingsField(name = "bl", order = 2)
        public Long bl = 2L;
        /**
         * A primitive byte next to the boxed Byte below checks that both forms narrow and
         * round-trip the same way.
         */
        @SettingsField(name = "y", order = 3)
        public byte y;
        @SettingsField(name = "by", order = 4)
        public Byte by = 0;
    }

    @Test
    public void loadFromJsonFillsEveryKindOfFieldIncludingSuperclassFields() {
        Prefs p = new Prefs();
        // org.json accepts this relaxed syntax with unquoted keys and single quotes. List elements
        // are themselves {value: x} objects, items elements are field maps, and inner's value is a
        // field map. ly's 200 does not fit a byte and arrives as -56 (200 − 256), the same result
        // as a cast.
        assertTrue(AppSettings.loadFromJson(p, "{base:{value:2},i:{value:3},l:{value:12345678901},b:{value:true},pwd:{value:'x'},"
            + "li:{value:[{value:1},{value:2}]},ll:{value:[{value:12345678901}]},lb:{value:[{value:true}]},ly:{value:[{value:200}]},"
            + "ls:{value:[{value:'s'}]},items:{value:[{n:{value:'a'}},{n:{value:'b'}}]},inner:{value:{flag:{value:true}}}}"));
        assertEquals(2, p.base);
        assertEquals(3, p.i);
        // 12345678901 exceeds the int range, so it checks that l is read as a long.
        assertEquals(12345678901L, p.l);
        assertTrue(p.b);
        assertEquals("x", p.pwd);
        assertEquals(List.of(1, 2), p.li);
        assertEquals(List.of(12345678901L), p.ll);
        assertEquals(List.of(true), p.lb);
        assertEquals(List.of((byte) -56), p.ly);
        assertEquals(List.of("s"), p.ls);
        assertEquals("a", p.items.get(0).n);
        assertEquals("b", p.items.get(1).n);
        assertTrue(p.inner.flag);
    }

    @Test
    public void loadFromJsonAnswersFalseForNoInputOrBadJsonAndSkipsOnlyTheFieldsThatFail() {
        Prefs p = new Prefs();
        // The casts choose between the String and JSONObject overloads; null input, a null target
        // and unparseable text each give false.
        assertFalse(AppSettings.loadFromJson(p, (String) null));
        assertFalse(AppSettings.loadFromJson(null, "{}"));
        assertFalse(AppSettings.loadFromJson(p, "not json"));
        assertFalse(AppSettings.loadFromJson(p, (JSONObject) null));
        // A value of the wrong kind, a missing "value" and a missing key leave their fields as they were.
        assertTrue(AppSettings.loadFromJson(p, "{i:{value:'x'},base:{},pwd:{value:'ok'}}"));
        // i keeps 7 because 'x' is not a number, base keeps 1 because its object has no value, and
        // mode keeps 9 because its key is absent. The call still returns true and sets pwd.
        assertEquals(7, p.i);
        assertEquals(1, p.base);
        assertEquals(9, p.mode);
        assertEquals("ok", p.pwd);
    }

    @Test
    public void storeGivesTheJsonThatLoadFromJsonReadsBack() throws Exception {
        Prefs p = new Prefs();
        p.base = 4;
        p.i = -3;
        p.l = 1L << 40;
        p.b = true;
        p.pwd = "secret";
        p.inner.flag = true;
        p.li.add(-1);
        p.ll.add(1L << 33);
        p.lb.add(true);
        p.ly.add((byte) -56);
        p.ls.add("z");
        Item item = new Item();
        item.n = "e";
        p.items.add(item);
        JSONObject json = AppSettings.store(p);
        JSONObject pwd = json.getJSONObject("pwd"), mode = json.getJSONObject("mode");
        assertEquals("password", pwd.getString("type"));
        // The description comes from descrId resolved to its text, not from the field name.
        assertEquals("OK", pwd.getString("description"));
        assertEquals("Base", json.getJSONObject("base").getString("description"));
        // A field with options keeps its Java kind "int" as its type. The options string is stored
        // unchanged, so here it is parsed again to count its two entries.
        assertEquals("int", mode.getString("type"));
        assertEquals(new JSONObject(mode.getString("options")).getJSONArray("value").length(), 2);
        assertEquals("long", json.getJSONObject("l").getString("type"));
        assertEquals("bool", json.getJSONObject("b").getString("type"));
        assertEquals("list", json.getJSONObject("items").getString("type"));
        // A nested object's type is its class's binary name from getName, so it includes the
        // enclosing test class.
        assertEquals(Inner.class.getName(), json.getJSONObject("inner").getString("type"));

        Prefs q = new Prefs();
        // The round trip goes through toString, so store must emit each value in the {value: x}
        // form that loadFromJson expects.
        assertTrue(AppSettings.loadFromJson(q, json.toString()));
        assertEquals(4, q.base);
        assertEquals(-3, q.i);
        assertEquals(1L << 40, q.l);
        assertTrue(q.b);
        assertEquals("secret", q.pwd);
        assertTrue(q.inner.flag);
        assertEquals("e", q.items.get(0).n);
        assertEquals(List.of(-1), q.li);
        assertEquals(List.of(1L << 33), q.ll);
        assertEquals(List.of(true), q.lb);
        assertEquals(List.of((byte) -56), q.ly);
        assertEquals(List.of("z"), q.ls);
        // Storing null gives an empty object rather than an exception.
        assertEquals(0, AppSettings.store((Object) null).length());
    }

    /**
     * Rows are ViewGroups with the label at child 0 and the editor at child 1. A boolean row
     * instead holds only a CheckBox that carries the name.
     */
    private static View editor(ViewGroup c, int row, int child) {
        return ((ViewGroup) c.getChildAt(row)).getChildAt(child);
    }

    @Test
    public void bindBuildsOneRowPerFieldInOrderWithItsEditor() {
        Prefs p = new Prefs();
        p.mode = 5;
        LinearLayout c = new LinearLayout(RuntimeEnvironment.getApplication());
        AppSettings.bind(p, c);
        // Prefs's fields by order, then the unordered ones in declaration order, then Base's.
        assertEquals(14, c.getChildCount());
        CheckBox b = (CheckBox) editor(c, 0, 0);
        assertEquals("b", b.getText().toString());
        assertEquals(1, ((ViewGroup) c.getChildAt(0)).getChildCount());
        assertEquals("OK", ((TextView) editor(c, 1, 0)).getText().toString());
        // A password field gets a text input with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) editor(c, 1, 1)).getInputType());
        assertEquals("p", ((EditText) editor(c, 1, 1)).getText().toString());
        assertTrue(((EditText) editor(c, 1, 1)).getTransformationMethod() instanceof PasswordTransformationMethod);
        EditText pin = (EditText) editor(c, 5, 1);
        // The pin type gets a numeric input with the password variation, and its characters are
        // masked as well.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) editor(c, 2, 1)).getInputType());
        assertEquals("7", ((EditText) editor(c, 2, 1)).getText().toString());
        Spinner mode = (Spinner) editor(c, 3, 1);
        assertEquals(2, mode.getCount());
        // p.mode was set to 5, the k of the first option, so position 0 is selected.
        assertEquals(0, mode.getSelectedItemPosition());
        // The adapter shows each option's v text, so position 1 reads "nine".
        TextView shown = (TextView) mode.getAdapter().getView(1, null, mode);
        assertEquals("nine", shown.getText().toString());
        View innerLabel = editor(c, 4, 0);
        ViewGroup inner = (ViewGroup) editor(c, 4, 1);
        assertEquals("inner", ((TextView) innerLabel).getText().toString());
        assertTrue(editor(inner, 0, 0) instanceof CheckBox);
        // The nested group starts hidden, and each click on its label toggles it between GONE and
        // VISIBLE.
        assertEquals(View.GONE, inner.getVisibility());
        innerLabel.performClick();
        assertEquals(View.VISIBLE, inner.getVisibility());
        innerLabel.performClick();
        assertEquals(View.GONE, inner.getVisibility());
        assertEquals("l", ((TextView) editor(c, 6, 0)).getText().toString());
        // The last row belongs to the superclass field and is labelled with its description.
        assertEquals("Base", ((TextView) editor(c, 13, 0)).getText().toString());
    }

    @Test
    public void storeViewGroupWritesEditedRowsBackIntoTheObject() {
        Prefs p = new Prefs();
        LinearLayout c = new LinearLayout(RuntimeEnvironment.getApplication());
        AppSettings.bind(p, c);
        ((CheckBox) editor(c, 0, 0)).setChecked(true);
        ((EditText) editor(c, 1, 1)).setText("new");
        ((EditText) editor(c, 2, 1)).setText("not a number");
        ((Spinner) editor(c, 3, 1)).setSelection(0);
        ((CheckBox) editor((ViewGroup) editor(c, 4, 1), 0, 0)).setChecked(true);
        ((EditText) editor(c, 13, 1)).setText("42");
        // store is given only the container; it reads every row and writes the values into the
        // object bound to it.
        AppSettings.store(c);
        assertTrue(p.b);
        assertEquals("new", p.pwd);
        // Text that does not parse as a number leaves i at its previous value of 7.
        assertEquals(7, p.i);
        // Spinner position 0 maps back to the first option's k, which is 5.
        assertEquals(5, p.mode);
        assertTrue(p.inner.flag);
        // Row 13's "42" reaches the inherited base field.
        assertEquals(42, p.base);
    }

    @Test
    public void boxedAndByteFieldsLoadStoreAndBindLikeTheirPrimitives() {
        Boxed x = new Boxed();
        // -56 fits a byte directly, and the boxed fields take their values as Integer, Boolean,
        // Long and Byte.
        assertTrue(AppSettings.loadFromJson(x, "{bi:{value:3},bb:{value:true},bl:{value:12345678901},y:{value:-56},by:{value:7}}"));
        assertEquals(Integer.valueOf(3), x.bi);
        assertTrue(x.bb);
        assertEquals(Long.valueOf(12345678901L), x.bl);
        assertEquals((byte) -56, x.y);
        assertEquals(Byte.valueOf((byte) 7), x.by);
        Boxed z = new Boxed();
        // Store-then-load must preserve both byte forms, including the negative value.
        AppSettings.loadFromJson(z, AppSettings.store(x).toString());
        assertEquals((byte) -56, z.y);
        assertEquals(Byte.valueOf((byte) 7), z.by);

        LinearLayout c = new LinearLayout(RuntimeEnvironment.getApplication());
        AppSettings.bind(x, c);
        // Boxed has five annotated fields, all ordered 0 to 4, so there are five rows in that
        // order.
        assertEquals(5, c.getChildCount());
        assertEquals("3", ((EditText) editor(c, 0, 1)).getText().toString());
        // A Boolean field gets the same CheckBox-only row as a boolean, checked because the load
        // set it to true.
        assertTrue(((CheckBox) editor(c, 1, 0)).isChecked());
        ((EditText) editor(c, 0, 1)).setText("8");
        ((CheckBox) editor(c, 1, 0)).setChecked(false);
        AppSettings.store(c);
        assertEquals(Integer.valueOf(8), x.bi);
        assertFalse(x.bb);
    }
}
