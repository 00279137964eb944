/*
 * Binds a list of saved payment cards to rows that show a masked number, a brand image and a radio
 * button, and lets the user choose the default card or delete one. A click on a row's image, radio
 * button or number stores that card as the session default, redraws the list and posts the change
 * to the server. The delete icon opens a confirmation dialog, and its OK button posts a delete.
 * Both requests go through one Volley queue with this adapter as listener, and onUploadResult
 * tells them apart by the key given to FormRequest: 31 for the default change and 44 for the
 * delete. It then rebuilds the list from the reply.
 */
package library.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.br.vipmobi.R;

import java.util.ArrayList;
import java.util.HashMap;

import library.model.Report;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.network.ResultListener;
import library.utils.ApiUrls;
import library.utils.AppConstants;
import library.utils.AppUtils;
import library.utils.LogUtils;
import library.utils.SessionManager;

public class PaymentCardAdapter extends BaseAdapter implements OnClickListener,ResultListener,com.android.volley.Response.ErrorListener{
    com.android.volley.RequestQueue requestQueue;
    private ViewHolder viewHolder;
    /**
     * Rebuilt for each request, so parameters from an earlier request never carry over.
     */
    private HashMap<String, String> requestParams;
    private LayoutInflater inflater;
    private SessionManager session;
    private ArrayList<Report> cards;
    private String displayedText;
    /**
     * Starts as the default id the caller passes in and is updated by each row click that changes
     * the default.
     */
    private int selectedCardId;
    private Activity activity;
    private Button cancelButton, okButton;
    private Dialog deleteDialog;
    private int position;
    private Report selectedCard;
    private String cardType;
    /**
     * Set by the delete icon's click, then read by deleteCard for the request and by
     * onUploadResult to check whether the deleted card was the default.
     */
    private int cardIdToDelete;
    /**
     * The context must be an Activity, because the cast fails otherwise. Each adapter builds its
     * own request queue.
     */
    public PaymentCardAdapter(Context ctx, ArrayList<Report> passCards, int passSelectedCardId) {
        cards = passCards;
        activity = (Activity) ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedCardId = passSelectedCardId;
        session = new SessionManager(ctx);
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(ctx);
    }
    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int index) {
        return cards.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_payment_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.rbCard);
            viewHolder.cardImage = (ImageView) convertView.findViewById(R.id.ivCard);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.tvNo);
            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.ivCardDelete);
            viewHolder.radioButton.setChecked(false);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        displayedText = viewHolder.numberText.getText().toString();
        selectedCard = cards.get(position);
        // A card's id is read from the Report's getCount(), and this id is what the session, both
        // requests and the selection checks use.
        final int cardId = selectedCard.getCount();
        // card of this row and its views, for use in the click listeners
        final Report card = selectedCard;
        final ViewHolder holder = viewHolder;
        this.position=position;
        // Ordinary cards show their stored last digits after three masked groups. The Diners and
        // Amex branches below overwrite this text.
        viewHolder.numberText.setText("**** **** **** " + selectedCard.getBody());

        // Opens the dialog for this row's card. The dialog reads the id from cardIdToDelete, not
        // from its parameter, so the field is set first.
        viewHolder.deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ImageView) v).isSelected()){
                    cardIdToDelete = cardId;
                    showDeleteDialog(cardIdToDelete);
                }
                // The broadcast goes out on every click, including one the check above skipped.
                Intent cardChangeReceiver = new Intent("card_change_receiver");
                activity.sendBroadcast(cardChangeReceiver);
            }
        });
        cardType = selectedCard.getNotes();

        // A card type that matches none of the names below shows no brand image.
        if(cardType.equalsIgnoreCase("VISA")){
            viewHolder.cardImage.setImageResource(R.drawable.ub__creditcard_visa);
        }
        else if(cardType.equalsIgnoreCase("DISCOVER")) {
            viewHolder.cardImage.setImageResource(R.drawable.ub__creditcard_discover);
        }
        else if(cardType.equalsIgnoreCase("MASTERCARD")||cardType.equalsIgnoreCase("MASTER CARD")) {
            viewHolder.cardImage.setImageResource(R.drawable.ub__creditcard_mastercard);
        }
        else if(cardType.equalsIgnoreCase("DINERS CLUB")||cardType.equalsIgnoreCase("DINERSCLUB")) {
            viewHolder.cardImage.setImageResource(R.drawable.ub__creditcard_diners);
            // Keeps only the digits, with one more mask star: a body of "12-34" shows as "****
            // **** **** *1234".
            viewHolder.numberText.setText("**** **** **** *" + selectedCard.getBody().replaceAll("\\D+", ""));
        }
        else if(cardType.equalsIgnoreCase("JCB")) {
            viewHolder.cardImage.setImageResource(R.drawable.ub__creditcard_jcb);
        }
        else if(cardType.equalsIgnoreCase("AMERICANEXPRESS")||cardType.equalsIgnoreCase("AMERICAN EXPRESS")||cardType.equalsIgnoreCase("AMEX")){
            viewHolder.cardImage.setImageResource(R.drawable.ub__creditcard_amex);
            // Drops the first character and adds a star, so a body of "1005" shows as "**** ****
            // **** *005".
            viewHolder.numberText.setText("**** **** **** *" + selectedCard.getBody().substring(1));
        }
        else {
            viewHolder.cardImage.setImageDrawable(null);
        }

        if(selectedCardId==cardId) {
            viewHolder.cardImage.setSelected(true);
            viewHolder.radioButton.setChecked(true);
        }else {
            viewHolder.cardImage.setSelected(false);
            viewHolder.radioButton.setChecked(false);
        }

        // This block runs after the one above and sets both views in either branch. The card's
        // enabled flag therefore decides what the row shows. Binding an enabled card also writes
        // it to the session as the default, even before any click.
        if(selectedCard.isEnabled()) {
            viewHolder.cardImage.setSelected(true);
            viewHolder.radioButton.setChecked(true);
            SessionManager session = new SessionManager(activity);
            viewHolder.numberText.setTextColor(ContextCompat.getColor(activity, R.color.theme_color));
            session.setDefaultCardId(cardId);
            session.setDefaultCardNumber(selectedCard.getBody());
            session.setDefaultCardType(selectedCard.getNotes());
        }
        else {
            viewHolder.cardImage.setSelected(false);
            viewHolder.radioButton.setChecked(false);
            viewHolder.numberText.setTextColor(ContextCompat.getColor(activity,R.color.color_text));
        }

        // The image's selected state mirrors the enabled flag, so clicking the current default
        // does nothing. Other cards become the session default at once, the list redraws, and the
        // server is asked to confirm with request 31.
        viewHolder.cardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ImageView) v).isSelected()) {
                    selectedCardId = cardId;
                    SessionManager session = new SessionManager(activity);
                    session.setDefaultCardId(cardId);
                    session.setDefaultCardNumber(card.getBody());
                    session.setDefaultCardType(card.getNotes());
                    notifyDataSetChanged();
                    changeDefaultCard(cardId);
                    holder.radioButton.setChecked(true);
                }
                Intent cardChangeReceiver = new Intent("card_change_receiver");
                activity.sendBroadcast(cardChangeReceiver);
            }
        });
        viewHolder.radioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the image, a click on the default card's row is ignored.
                if (!holder.cardImage.isSelected()) {
                    selectedCardId = cardId;
                    SessionManager session = new SessionManager(activity);
                    session.setDefaultCardId(cardId);
                    session.setDefaultCardNumber(card.getBody());
                    session.setDefaultCardType(card.getNotes());
                    notifyDataSetChanged();
                    changeDefaultCard(cardId);
                    holder.radioButton.setChecked(true);
                }
                Intent cardChangeReceiver = new Intent("card_change_receiver");
                activity.sendBroadcast(cardChangeReceiver);
            }
        });
        // Same flow as the image and radio button, so the whole row acts as one target.
        viewHolder.numberText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holder.cardImage.isSelected()) {
                    selectedCardId = cardId;
                    SessionManager session = new SessionManager(activity);
                    session.setDefaultCardId(cardId);
                    session.setDefaultCardNumber(card.getBody());
                    session.setDefaultCardType(card.getNotes());
                    notifyDataSetChanged();
                    changeDefaultCard(cardId);
                    holder.radioButton.setChecked(true);
                }
                Intent cardChangeReceiver = new Intent("card_change_receiver");
                activity.sendBroadcast(cardChangeReceiver);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        public ImageView cardImage,deleteIcon;
        public TextView numberText;
        public RadioButton radioButton;
    }
    /**
     * Sends the delete for cardIdToDelete under key 44, with a loading dialog that onUploadResult
     * or onErrorResponse closes.
     */
    private void deleteCard()
    {
        AppUtils.showLoadingDialog(activity, activity.getString(R.string.text_deleting_card), true, null);
        requestParams = new HashMap<String, String>();
        ApiUrls appUrls = new ApiUrls(activity);
        requestParams.put("url", appUrls.deleteCardTokenUrl);
        requestParams.put("id", String.valueOf(session.getUserId()));
        requestParams.put("token", String.valueOf(session.getSessionToken()));
        requestParams.put("card_id", String.valueOf(cardIdToDelete));
        FormRequest request = new FormRequest(Request.Method.POST, requestParams, 44, PaymentCardAdapter.this, PaymentCardAdapter.this);
        requestQueue.add(request);
    }

    /**
     * Sends the new default under key 31. The loading dialog stays until the reply or error
     * arrives.
     */
    private void changeDefaultCard(int cardId) {
        AppUtils.showLoadingDialog(activity, activity.getString(R.string.text_changing_default_card), true, null);
        requestParams = new HashMap<String, String>();
        ApiUrls appUrls = new ApiUrls(activity);
        requestParams.put("url", appUrls.cardSelectionUrl);
        requestParams.put("id", String.valueOf(session.getUserId()));
        requestParams.put("token", String.valueOf(session.getSessionToken()));
        requestParams.put("default_card_id", String.valueOf(cardId));
        FormRequest request = new FormRequest(Request.Method.POST, requestParams, 31, PaymentCardAdapter.this, PaymentCardAdapter.this);
        requestQueue.add(request);
    }

    /**
     * Serves only the dialog buttons wired in showDeleteDialog. OK closes the dialog before the
     * request starts, so a second tap cannot send it twice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDeleteCardOk:
                deleteDialog.dismiss();
                deleteCard();
                break;
            case R.id.tvDeleteCardCancel:
                deleteDialog.dismiss();
                break;
            case R.id.ivCardDelete:
                showDeleteDialog(cardIdToDelete);
                break;

        }

    }

    /**
     * A new dialog is built on each call and kept in deleteDialog, so onClick dismisses the latest
     * one.
     */
    public void showDeleteDialog(final int passCardId) {
        deleteDialog = new Dialog(activity);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.setContentView(R.layout.dialog_delete_card);
        okButton = (Button) deleteDialog.findViewById(R.id.tvDeleteCardOk);
        cancelButton = (Button) deleteDialog.findViewById(R.id.tvDeleteCardCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteDialog.show();
    }

    /*
    *Unsuccessful request
    */
    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // The loading dialog is closed and the error shown; the list stays as it was.
        LogUtils.logInfo(AppConstants.tagName, error.getMessage());
        AppUtils.dismissLoading();
        AppUtils.showVolleyError(error, activity);
    }

    /*
    * On successful response from server
    */
    @Override
    public void onUploadResult(String response, int key) {
        switch (key) {
            case 44:

                // A failed delete (its error shown by parseSuccessFlag) leaves the list and the
                // session's default card as they were.
                boolean success = new ResponseParser(activity).parseSuccessFlag(response);
                if (success) {
                    // When the deleted card was the default, the first other card becomes the new
                    // default, and none when no other is left; the reply's first card, the
                    // backend's default, is then saved over it.
                    if(cardIdToDelete==session.getDefaultCardId()){
                        session.setDefaultCardId(-1);
                        session.setDefaultCardNumber("");
                        session.setDefaultCardType("");
                        if(cards.size()>1){
                            // Skips the deleted card if it is first. With card ids [5, 7] and 5
                            // deleted, next is 1 and card 7 becomes the default.
                            int next = cards.get(0).getCount() == cardIdToDelete ? 1 : 0;
                            session.setDefaultCardId(cards.get(next).getCount());
                            session.setDefaultCardNumber(cards.get(next).getBody());
                            session.setDefaultCardType(cards.get(next).getNotes());
                        }else{
                            session.setDefaultCardId(-1);
                        }
                    }
                    new ResponseParser(activity).saveDefaultCard(response);
                    // The list is emptied and handed to parseCards, so the rows show only the
                    // cards in the reply.
                    cards.clear();
                    new ResponseParser(activity).parseCards(response, cards);
                    notifyDataSetChanged();
                    AppUtils.showToast(activity.getString(R.string.text_success_delete_card), activity);
                }
                // Runs whether or not the delete succeeded, so the loading dialog always closes.
                AppUtils.dismissLoading();
                break;
            case 31:
                // Only a reply that lists the cards replaces them, and its first card, the backend's
                // default, is saved; a failure (its error shown) leaves the list as it was.
                ArrayList<Report> replied = new ResponseParser(activity).parseCards(response, new ArrayList<Report>());
                if (new ResponseParser(activity).parseSuccessFlag(response) && !replied.isEmpty()) {
                    new ResponseParser(activity).saveDefaultCard(response);
                    cards.clear();
                    cards.addAll(replied);
                }
                // Runs even on failure. The rows are redrawn from the cards' enabled flags, so a
                // radio button checked by the click goes back to the card the server still holds
                // as default.
                notifyDataSetChanged();
                AppUtils.dismissLoading();
                break;
            default:

                break;

        }

    }
}
