/*
 * Lists the panel's output commands and turns a tap on a row into a command sent over the shared
 * ConnectionTaskFragment.connection. OutputItemAdapter draws each PanelEvent by its event type,
 * and the static handleRowClick acts on a tap by the same type, so EvProgListFragment reuses both
 * for its own list. Every command is sent by first writing ReqOrder and ReqValue on the connection
 * and then calling one of its change methods. refreshOutputIcon redraws a single lamp icon after
 * an output changes state, and onResume records this screen in ConnectionTaskFragment.dataHolder.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * List screen for output commands, built on the base class ListFragment; it shows only events of type
 * OUT and sends commands only while connected.
 */
public class OutputListFragment extends android.support.v4.app.ListFragment {

    /**
     * Set in onAttach from the host activity and asked for the connection state before every
     * command.
     */
    private OnOutputListListener listener;

    public interface OnOutputListListener {
        ConnectionState getConnectionState();
    }

    /**
     * Builds one row per PanelEvent: active items become section headers, and the rest become
     * command rows whose widgets are shown or hidden by event type. The adapter keeps its own
     * reference to the list, which getCount and getView read.
     */
    public static class OutputItemAdapter extends ArrayAdapter<AlarmPanel.PanelEvent> {

        Context context;
        int layoutResId;
        ArrayList<AlarmPanel.PanelEvent> items;
        OutputItemAdapter(Context context, int layoutResId, ArrayList<AlarmPanel.PanelEvent> items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          android.view.View row;
          // The context must be an Activity, or this cast throws; both callers pass getActivity().
          LayoutInflater inflater = ((Activity) context).getLayoutInflater();
          // identifica se l'elemento è un categoria
          if (items.get(position).active) {
              // la categorie vengono presentate con una diversa interfaccia
              row = inflater.inflate(com.syvoria.almaroma.R.layout.layout_section, parent, false);
              TextView txtTitle = (TextView) row.findViewById(com.syvoria.almaroma.R.id.tvSectionTitle);
              txtTitle.setText(items.get(position).text);
          }
          else {
            // Command rows use the layout passed to the constructor, so the same adapter can
            // render OUT, EVPROG, SMOKEGEN and MOTOR rows.
            row = inflater.inflate(layoutResId, parent, false);

            ImageView imageView = (ImageView) row.findViewById(com.syvoria.almaroma.R.id.out_image_view);
            TextView textView = (TextView) row.findViewById(com.syvoria.almaroma.R.id.out_text_view);
            ImageView downArrow = (ImageView) row.findViewById(com.syvoria.almaroma.R.id.command_expand);
            LinearLayout llButtons = (LinearLayout) row.findViewById(com.syvoria.almaroma.R.id.motor_buttons_ll);
            // The PanelEvent is stored as the text view's plain tag so that refreshOutputIcon can
            // later find the row of a given output.
            textView.setTag(items.get(position));
            textView.setText(items.get(position).text);
            // identifica a quale tipo di uscita si riferisce l'elemento
            switch (items.get(position).eventType) {
              case OUT:
                llButtons.setVisibility(View.GONE);
                downArrow.setVisibility(View.GONE);
                // a seconda dello stato dell'uscita imposta l'immagine della lampadina relativa
                switch (items.get(position).outputState) {
                  case OUT_ON:
                      imageView.setImageResource(com.syvoria.almaroma.R.drawable.ic_lampa_accesa);
                      break;
                  case OUT_OFF:
                      imageView.setImageResource(com.syvoria.almaroma.R.drawable.ic_lampa_spenta);
                      break;
                }
                break;
              case EVPROG:
              case SMOKEGEN:
                llButtons.setVisibility(View.GONE);
                downArrow.setVisibility(View.GONE);
                // Event-program and smoke rows show only their text, because the tap alone sends
                // them.
                imageView.setVisibility(View.GONE);
                break;
              case MOTOR:
                // Motor rows show an expand arrow instead of an icon. Whether their buttons are
                // open is kept in a keyed tag on the text view, which handleRowClick reads.
                imageView.setVisibility(View.GONE);
                downArrow.setVisibility(View.VISIBLE);
                // la prima volta che viene impostata l'immagine del comando non è espansa
                if (textView.getTag(com.syvoria.almaroma.R.string.motor_item_collapsed) == null)
                    textView.setTag(com.syvoria.almaroma.R.string.motor_item_collapsed, true);
                break;
            }
          }
          return row;
        }
    }

    /**
     * Acts on a tap at rowPosition of items, which must be the same list, in the same order, as
     * the adapter that drew rowView. Section rows (active) are ignored. OUT rows flip the output,
     * SMOKEGEN asks for confirmation first, EVPROG sends at once and opens a progress display, and
     * MOTOR rows expand or collapse their button bar.
     */
    public static void handleRowClick(final MainActivity activity, View rowView, final int rowPosition, final ListView listView, final ArrayList<AlarmPanel.PanelEvent> items) {

        final TextView textView = (TextView) rowView.findViewById(com.syvoria.almaroma.R.id.out_text_view);
        final ImageView downArrow = (ImageView) rowView.findViewById(com.syvoria.almaroma.R.id.command_expand);
        final LinearLayout llButtons = (LinearLayout) rowView.findViewById(com.syvoria.almaroma.R.id.motor_buttons_ll);
        final AlarmPanel.PanelEvent item = items.get(rowPosition);
        if (!item.active) {
            // identifica a quale tipo di uscita si riferisce l'elemento
            switch (item.eventType) {
              case OUT:
                // The value sent is the opposite of the state the row holds. For example, output
                // index 5 that is OUT_OFF sends ReqOrder "5" and ReqValue "1", and when OUT_ON it
                // sends "5" and "0". The item's own state is not changed here.
                switch (item.outputState) {
                  case OUT_OFF:
                      // invia il comando per attivare l'uscita
                      ConnectionTaskFragment.connection.ReqOrder = Integer.toString(item.index);
                      ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                      // changeOutput takes no arguments, so ReqOrder and ReqValue must be written
                      // before it is called.
                      ConnectionTaskFragment.connection.changeOutput();
                      break;
                  case OUT_ON:
                      // invia il comando per disattivare l'uscita
                      ConnectionTaskFragment.connection.ReqOrder = Integer.toString(item.index);
                      ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                      ConnectionTaskFragment.connection.changeOutput();
                      break;
                }
                break;
              case SMOKEGEN:
                showSmokeConfirmDialog(activity, item.index, item.text);
                break;
              case EVPROG:
                // invia il comando per attivare il programma eventi
                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(item.index);
                // ReqValue is overwritten so that a value left by an earlier command is not sent
                // along with the event program.
                ConnectionTaskFragment.connection.ReqValue = "";
                ConnectionTaskFragment.connection.changeEvProg();
                activity.showProgress("", 0, false, 4, 0);
                break;
              case MOTOR:
                // se durante la prima chiamata (vedi getView in OutputItemAdapter), il tag è a true, espande il comando dei motori
                if ((Boolean) textView.getTag(com.syvoria.almaroma.R.string.motor_item_collapsed)) {
                    downArrow.setImageResource(com.syvoria.almaroma.R.drawable.ic_expand_arrow_top);
                    textView.setTag(com.syvoria.almaroma.R.string.motor_item_collapsed, false);
                    llButtons.setVisibility(View.VISIBLE);
                    // Resetting the layout params to wrap content and requesting a layout lets the
                    // list row grow to show the buttons.
                    rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowView.requestLayout();
                    // imposta i listener sui pulsanti del comando dei motori
                    // pulsante CHIUDI
                    ImageView close = (ImageView) rowView.findViewById(com.syvoria.almaroma.R.id.mot_butt_close);
                    // Listeners are attached anew on every expand. Each captures item, so a button
                    // always sends this row's motor index.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For example, tapping close on motor index 3 sends ReqOrder "3" and
                            // ReqValue "0", while the two open buttons below send "1" and "2".
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(item.index);
                            ConnectionTaskFragment.connection.ReqValue = "0";
                            ConnectionTaskFragment.connection.changeMotore();
                            activity.showProgress("", 0, false, 4, 0);
                        }
                    });

                    // pulsante APRI TOTALE
                    ImageView openTotal = (ImageView) rowView.findViewById(com.syvoria.almaroma.R.id.mot_butt_open);
                    openTotal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(item.index);
                            ConnectionTaskFragment.connection.ReqValue = "1";
                            ConnectionTaskFragment.connection.changeMotore();
                            activity.showProgress("", 0, false, 4, 0);
                        }
                    });

                    // pulsante APRI PARZIALE
                    ImageView openPartial = rowView.findViewById(com.syvoria.almaroma.R.id.mot_butt_open_partial);
                    openPartial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(item.index);
                            ConnectionTaskFragment.connection.ReqValue = "2";
                            ConnectionTaskFragment.connection.changeMotore();
                            activity.showProgress("", 0, false, 4, 0);
                        }
                    });

                    // Scrolls the list so the expanded row is selected and in view.
                    listView.setSelection(rowPosition);
                }
                // altrimenti comprime il comando dei motori
                else {
                    downArrow.setImageResource(com.syvoria.almaroma.R.drawable.ic_expand_arrow);
                    textView.setTag(com.syvoria.almaroma.R.string.motor_item_collapsed, true);
                    llButtons.setVisibility(View.GONE);
                    // Wrap-content params are set again so the row shrinks back once the buttons
                    // are gone.
                    rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowView.requestLayout();
                }
                break;
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Activity must implement OnOutputListListener, because onListItemClick asks it for the
        // connection state. If the context is not an Activity, the listener stays null.
        if (context instanceof Activity){
            Activity activity =(Activity) context;
            try {
                listener = (OnOutputListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnOutputListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle saveInstance){
        super.onCreate(saveInstance);
        // The OUT commands are fetched once here; onListItemClick fetches them again and indexes
        // that new list by position.
        setListAdapter(new OutputItemAdapter(getActivity(), com.syvoria.almaroma.R.layout.output_list_item, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.OUT)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the alarmed-zones info layout and only replaces its title.
        View v = inflater.inflate(com.syvoria.almaroma.R.layout.info_alarmed_zones_fragment, container, false);
        TextView title = (TextView) v.findViewById(com.syvoria.almaroma.R.id.infoTitleInt);
        title.setText(com.syvoria.almaroma.R.string.cmdOutputs);
        return v;
    }

    /**
     * Asks the user to confirm before a smoke command is sent. Only the positive button writes the
     * smoke block index to ReqOrder and calls changeSmoke; the negative button or dismissing the
     * dialog sends nothing.
     */
    static void showSmokeConfirmDialog(MainActivity activity, final int smokeBlkIdx, String smokeBlkName) {
    final MainActivity mainActivity = activity;
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            //Yes button clicked;
            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(smokeBlkIdx);
            ConnectionTaskFragment.connection.ReqValue = "";
            ConnectionTaskFragment.connection.changeSmoke();
            mainActivity.showProgress("", 0, false, 4, 0);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            //No button clicked;
            break;
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // The block name goes on its own line above the confirmation title.
    builder.setTitle(smokeBlkName + "\n" + mainActivity.getString(com.syvoria.almaroma.R.string.titleSmokeConfirm));
    builder.setMessage(mainActivity.getString(com.syvoria.almaroma.R.string.confirm_action_simple)).setPositiveButton(mainActivity.getString(com.syvoria.almaroma.R.string.confirm_action_yes), dialogClickListener).setNegativeButton(mainActivity.getString(com.syvoria.almaroma.R.string.confirm_action_no), dialogClickListener).show();
  }

  @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Without a connection no command is built, and a short toast tells the user instead.
        if (listener.getConnectionState() == ConnectionState.isConnected) {
            MainActivity mainActivity = (MainActivity) getActivity();
            handleRowClick(mainActivity, v, position, listView, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.OUT));
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(),com.syvoria.almaroma.R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the rows currently on screen are scanned, since getChildCount counts only the visible
     * children. Section rows, which lack the text view, are skipped. The loop stops at the first
     * row of type OUT with the given index.
     */
    public void refreshOutputIcon(int outputIdx) {
        for (int cnt = 0; cnt < getListView().getChildCount(); cnt++) {
            View rowView = getListView().getChildAt(cnt);
            ImageView imageView = (ImageView) rowView.findViewById(com.syvoria.almaroma.R.id.out_image_view);
            TextView textView = (TextView) rowView.findViewById(com.syvoria.almaroma.R.id.out_text_view);
            if (textView != null) {
                AlarmPanel.PanelEvent item = (AlarmPanel.PanelEvent) textView.getTag();
                if ((item.eventType == AlarmPanel.EventType.OUT) &&
                        (item.index == outputIdx)) {
                    // The state is read fresh from panelData by index and type rather than from
                    // the row's tag.
                    AlarmPanel.PanelEvent event = ConnectionTaskFragment.panelData.findEvent(outputIdx, AlarmPanel.EventType.OUT);
                    imageView.setImageResource((event.outputState == AlarmPanel.OutputState.OUT_OFF) ? com.syvoria.almaroma.R.drawable.ic_lampa_spenta : com.syvoria.almaroma.R.drawable.ic_lampa_accesa);
                    return;
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Marks this list as the current screen in the shared static holder.
        ConnectionTaskFragment.dataHolder = Screen.OUTPUTS_LIST;
    }

}
