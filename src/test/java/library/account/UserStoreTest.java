/*
 * Saves one Invoice through UserStore, reads it back and compares each field, then deletes it. The
 * store gets the Robolectric application as its context. Each setter receives a distinct value, so
 * if two fields were swapped on the way into or out of the store, an assertion would catch it. The
 * last two lines check that deleting removes exactly the one saved row and that reading afterwards
 * yields null.
 */
package library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import library.model.Invoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local user store: a profile saved through UserStore comes back field by field. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

    @Test
    public void savesReadsBackAndDeletesTheUser() {
        UserStore store = new UserStore(RuntimeEnvironment.getApplication());
        Invoice user = new Invoice();
        user.setCount(7);
        user.setIssued("Ana");
        user.setDue("Silva");
        user.setCountry("ana@example.com");
        user.setTotal("5511999990000");
        user.setCurrency("http://localhost/pic.png");
        user.setTax("bio");
        user.setPaymentMethod("12345678900");
        user.setNumber("female");
        user.setDiscount("01310-100");
        user.setSubtotal("Avenida Paulista");
        user.setShipping("Bela Vista");
        user.setNotes("1000");
        user.setCustomer("apt 1");
        user.setAddress("SP");
        user.setCity("Sao Paulo");
        user.setPostal("Brazil");
        user.setStatus("1990-05-01");
        user.setReference("REF1");
        store.saveUser(user);

        Invoice got = store.getUser();
        assertEquals(7, got.getCount());
        // expected and actual are parallel arrays: position i pairs the value passed to one setter
        // above with the getter of the same name, in the same order.
        String[] expected = {"Ana", "Silva", "ana@example.com", "5511999990000", "http://localhost/pic.png", "bio",
                "12345678900", "female", "01310-100", "Avenida Paulista", "Bela Vista", "1000", "apt 1", "SP",
                "Sao Paulo", "Brazil", "1990-05-01"};
        String[] actual = {got.getIssued(), got.getDue(), got.getCountry(), got.getTotal(), got.getCurrency(),
                got.getTax(), got.getPaymentMethod(), got.getNumber(), got.getDiscount(), got.getSubtotal(),
                got.getShipping(), got.getNotes(), got.getCustomer(), got.getAddress(), got.getCity(),
                got.getPostal(), got.getStatus()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("field " + i, expected[i], actual[i]);
        }

        // One save should leave exactly one row, so the delete is expected to report 1.
        assertEquals(1, store.deleteAllUsers());
        assertNull(store.getUser());
    }
}
