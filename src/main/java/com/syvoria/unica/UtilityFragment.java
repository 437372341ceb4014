/*
 * Builds the utility screen: a list of rows that send commands to the panel over the shared
 * connection, with each row hidden or shown according to flags in
 * ConnectionTaskFragment.panelData. onCreateView inflates the layout and hands it to setupViews,
 * which sets row visibility, attaches click handlers and picks status icons and labels. Most
 * handlers first ask the hosting activity, through OnUtilityListener, whether the link is
 * connected. They then fill ConnectionTaskFragment.connection.ReqOrder and ReqValue and call a
 * no-argument connection method, so those two fields must be set before each call. Some actions go
 * through one or two dialogs first.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

/**
 * Panel flags are read from ConnectionTaskFragment.panelData each time setupViews or a click
 * handler runs. A toggle therefore sends the opposite of whatever state is stored there at click
 * time, not a value cached in the fragment.
 */
public class UtilityFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onAttach only when the context is an Activity. Click handlers use it for the
     * connection check, for navigation and for the progress display.
     */
    private OnUtilityListener listener;
    /**
     * Holds the first entry of the two-step password dialog, so the second dialog's listener can
     * compare against it. It is overwritten each time the first dialog is confirmed.
     */
    private String newPassword;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; any other Context leaves listener unset.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.listener = (OnUtilityListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with the host's description, so the error names the activity that lacks
                // the interface.
                throw new ClassCastException(activity.toString() + " must implement OnUtilityListener");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the utility screen as current in a static shared with ConnectionTaskFragment,
        // each time this fragment comes to the foreground.
        ConnectionTaskFragment.dataHolder = Screen.UTILITY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View layout = inflater.inflate(R.layout.fragment_utility, container, false);
        ((TextView) layout.findViewById(R.id.infoTitleInt)).setText(R.string.barUtility);
        // Passes the new layout, so every lookup in setupViews hits this fragment's own views
        // rather than the window fallback.
        setupViews(layout);
        return layout;
    }

    /**
     * Rebuilds row visibility, click handlers and status icons from the current panelData. It is
     * public and accepts null, in which case lookups go through the activity's window instead.
     */
    public void setupViews(View rootView) {
        // Without an inflated view, fall back to the hosting activity's window
        if (rootView == null) {
            if (getActivity() == null) {
                // With no hosting activity there is nothing to search, so the call does nothing.
                return;
            }
            rootView = getActivity().getWindow().getDecorView();
        }
        // Every ID looked up here must be present in the view being searched, since the results
        // are used directly.
        LinearLayout setUserLlayout = rootView.findViewById(R.id.llUtilSetUser);
        LinearLayout setPwLlayout = rootView.findViewById(R.id.llUtilSetPw);
        LinearLayout manageUsersLlayout = rootView.findViewById(R.id.llManageUsers);
        LinearLayout manutLlayout = rootView.findViewById(R.id.llManut);
        LinearLayout testSensorLlayout = rootView.findViewById(R.id.llTestSensor);
        LinearLayout testSirenLlayout = rootView.findViewById(R.id.llTestSiren);
        LinearLayout tastDeafaultLlayout = rootView.findViewById(R.id.llLocUsrTastDeafult);
        LinearLayout tastDeleteLlayout = rootView.findViewById(R.id.llLocUsrTastDelete);
        LinearLayout radiocomLlayout = rootView.findViewById(R.id.llRadioCom);
        LinearLayout tagLlayout = rootView.findViewById(R.id.llTag);
        LinearLayout onDemandLlayout = rootView.findViewById(R.id.llOnDemand);
        TextView tagTv = rootView.findViewById(R.id.utilTagTv);
        TextView radiocomTv = rootView.findViewById(R.id.utilRadioComTv);
        View setUserSep = rootView.findViewById(R.id.llUtilSetUserSep);
        View setPwSep = rootView.findViewById(R.id.llUtilSetPwSep);
        View manageUsersSep = rootView.findViewById(R.id.llManageUsersSep);
        View tastDeafultSep = rootView.findViewById(R.id.llUtilTastDefaultSep);
        View tastDeleteSep = rootView.findViewById(R.id.llUtilTastDeleteSep);
        View manutSep = rootView.findViewById(R.id.llManutSep);
        View testSensorSep = rootView.findViewById(R.id.llTestSensorSep);
        View testSirenSep = rootView.findViewById(R.id.llTestSirenSep);
        View radiocomSep = rootView.findViewById(R.id.llRadioComSep);
        View onDemandSep = rootView.findViewById(R.id.llOnDemandSep);
        ImageView manutImage = rootView.findViewById(R.id.utilManutImg);
        ImageView testSensorImage = rootView.findViewById(R.id.utilTestSensorImg);
        ImageView tagImage = rootView.findViewById(R.id.utilTagImg);
        ImageView radiocomImage = rootView.findViewById(R.id.utilRadioComImg);
        ImageView onDemandImage = rootView.findViewById(R.id.utilOnDemandImg);
        // Every row starts shown, so one hidden by an earlier call comes back once its function
        // is on again; the checks below hide those whose function is off.
        for (View row : new View[] {manageUsersLlayout, manageUsersSep, setUserLlayout, setUserSep, setPwLlayout, setPwSep,
                tastDeafaultLlayout, tastDeafultSep, tastDeleteLlayout, tastDeleteSep, radiocomLlayout, radiocomSep,
                manutLlayout, manutSep, testSensorLlayout, testSensorSep, testSirenLlayout, testSirenSep, onDemandLlayout, onDemandSep})
            row.setVisibility(View.VISIBLE);
        // With no entries in panelData.userSettings, the user management row and its separator are
        // hidden.
        if (ConnectionTaskFragment.panelData.userSettings.isEmpty()) {
            manageUsersLlayout.setVisibility(View.GONE);
            manageUsersSep.setVisibility(View.GONE);
        }
        // One flag, pwEnabled, hides both the set-user and set-password rows together with their
        // separators.
        if (!ConnectionTaskFragment.panelData.pwEnabled) {
            setUserLlayout.setVisibility(View.GONE);
            setPwLlayout.setVisibility(View.GONE);
            setUserSep.setVisibility(View.GONE);
            setPwSep.setVisibility(View.GONE);
        }
        // codTastEnabled likewise controls both tast rows at once, the default row and the delete
        // row.
        if (!ConnectionTaskFragment.panelData.codTastEnabled) {
            tastDeafaultLlayout.setVisibility(View.GONE);
            tastDeleteLlayout.setVisibility(View.GONE);
            tastDeafultSep.setVisibility(View.GONE);
            tastDeleteSep.setVisibility(View.GONE);
        }
        // The radiocom row is gated by highRiskAlarm, while its label and the value it sends come
        // from lowAlarm further down. The tag row has no flag and is never hidden here.
        if (!ConnectionTaskFragment.panelData.highRiskAlarm) {
            radiocomLlayout.setVisibility(View.GONE);
            radiocomSep.setVisibility(View.GONE);
        }
        if (!ConnectionTaskFragment.panelData.testManEnabled) {
            manutLlayout.setVisibility(View.GONE);
            manutSep.setVisibility(View.GONE);
        }
        if (!ConnectionTaskFragment.panelData.testSensorEnabled) {
            testSensorLlayout.setVisibility(View.GONE);
            testSensorSep.setVisibility(View.GONE);
        }
        if (!ConnectionTaskFragment.panelData.testSirenEnabled) {
            testSirenLlayout.setVisibility(View.GONE);
            testSirenSep.setVisibility(View.GONE);
        }
        // The on-demand row is gated by intrusionAlarm but toggled by maintenanceDue.
        if (!ConnectionTaskFragment.panelData.intrusionAlarm) {
            onDemandLlayout.setVisibility(View.GONE);
            onDemandSep.setVisibility(View.GONE);
        }
        // Most action rows below repeat the same guard: unless listener reports
        // ConnectionState.isConnected, a short toast is shown and nothing is sent.
        setUserLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(UtilityFragment.this.getActivity());
                builder.setTitle(R.string.util_set_user);
                // Final so the positive-button listener can read the text after the dialog's OK is
                // pressed.
                final EditText input = new EditText(UtilityFragment.this.getActivity());
                // The plain text input class, so the user name is shown as typed.
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // setUserNameInDevice takes no arguments, so the typed name reaches it
                        // only through ReqValue. No check is made on the text, so an empty entry
                        // is sent as an empty string.
                        ConnectionTaskFragment.connection.ReqOrder = "";
                        ConnectionTaskFragment.connection.ReqValue = input.getText().toString();
                        ConnectionTaskFragment.connection.setUserNameInDevice();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        setPwLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(UtilityFragment.this.getActivity());
                builder.setTitle(R.string.util_set_pw);
                final EditText input = new EditText(UtilityFragment.this.getActivity());
                // Masks the typed characters while keeping the EditText's default input type.
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                builder.setView(input);
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the second dialog opens; the nested listener compares
                        // against this field, not against the first EditText.
                        UtilityFragment.this.newPassword = input.getText().toString();
                        // Ask for the password a second time and only send it if both match
                        AlertDialog.Builder builder = new AlertDialog.Builder(UtilityFragment.this.getActivity());
                        builder.setTitle(R.string.util_reset_pw);
                        // This inner input shadows the outer one, so tmpValue below comes from the
                        // confirmation field.
                        final EditText input = new EditText(UtilityFragment.this.getActivity());
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        builder.setView(input);
                        builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String tmpValue = input.getText().toString();
                                // The comparison is exact and case-sensitive. Entering abc then
                                // ABC fails and only the toast appears; entering abc twice sends
                                // abc.
                                if (tmpValue.equals(UtilityFragment.this.newPassword)) {
                                    ConnectionTaskFragment.connection.ReqOrder = "";
                                    ConnectionTaskFragment.connection.ReqValue = tmpValue;
                                    ConnectionTaskFragment.connection.setUserPwInDevice();
                                    return;
                                }
                                // On a mismatch nothing is sent, and the user must start again
                                // from the first dialog.
                                Toast.makeText(UtilityFragment.this.getActivity(), R.string.util_not_match_pw, Toast.LENGTH_LONG).show();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
                // Cancelling here leaves newPassword at its previous value. That has no effect,
                // because the field is always rewritten by the first OK before any comparison can
                // run.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        manageUsersLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other rows, navigation needs no connection check; 0 is passed as the
                // screen argument.
                UtilityFragment.this.listener.navigateTo(Screen.USERS_LIST, 0);
            }
        });
        manutLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                ConnectionTaskFragment.connection.ReqOrder = "";
                // Sends the opposite of the stored flag: testManActive true sends "0", false sends
                // "1". The icon chosen at the end of this method reflects the same flag.
                if (ConnectionTaskFragment.panelData.testManActive) {
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                } else {
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                }
                ConnectionTaskFragment.connection.setTestManut();
            }
        });
        testSensorLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                ConnectionTaskFragment.connection.ReqOrder = "";
                // Same toggle rule on testSensorWalkActive: true sends "0", false sends "1".
                if (ConnectionTaskFragment.panelData.testSensorWalkActive) {
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                } else {
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                }
                ConnectionTaskFragment.connection.setTestSensorWalk();
            }
        });
        testSirenLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                ConnectionTaskFragment.connection.ReqOrder = "";
                // The siren test carries no value, so ReqValue is cleared to an empty string.
                ConnectionTaskFragment.connection.ReqValue = "";
                ConnectionTaskFragment.connection.setTestSiren();
            }
        });
        tastDeafaultLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                } else {
                    // Goes through a yes/no confirmation before anything is sent.
                    UtilityFragment.this.confirmTastDefault();
                }
            }
        });
        tastDeleteLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                } else {
                    UtilityFragment.this.confirmTastDelete();
                }
            }
        });
        radiocomLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                ConnectionTaskFragment.connection.ReqOrder = "";
                // lowAlarm true sends "0" and false sends "1". The same flag picks the row's label
                // at the end of setupViews.
                if (ConnectionTaskFragment.panelData.lowAlarm) {
                    ConnectionTaskFragment.connection.ReqValue = "0";
                } else {
                    ConnectionTaskFragment.connection.ReqValue = "1";
                }
                ConnectionTaskFragment.connection.setLocUsrRadiocomSet();
            }
        });
        onDemandLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }
                ConnectionTaskFragment.connection.ReqOrder = "";
                // maintenanceDue true sends "0" and false sends "1", the reverse of the flag that
                // gates this row's visibility.
                if (ConnectionTaskFragment.panelData.maintenanceDue) {
                    ConnectionTaskFragment.connection.ReqValue = "0";
                } else {
                    ConnectionTaskFragment.connection.ReqValue = "1";
                }
                ConnectionTaskFragment.connection.setLocUsrOnDemandSet();
            }
        });
        tagLlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFragment.this.listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(UtilityFragment.this.getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                } else if (ConnectionTaskFragment.panelData.tamperAlarm) {
                    UtilityFragment.this.confirmTagRemove();
                } else {
                    ConnectionTaskFragment.connection.ReqOrder = "";
                    ConnectionTaskFragment.connection.ReqValue = "1";
                    // The progress display is raised before setLocUsrTagSet is called. The message
                    // and numeric arguments pass unchanged to the host.
                    UtilityFragment.this.listener.showProgress(UtilityFragment.this.getString(R.string.util_tag_add_box), 0, false, 1, 0);
                    ConnectionTaskFragment.connection.setLocUsrTagSet();
                }
            }
        });
        // Icons reflect panelData as read now. They change only when setupViews runs again, not
        // when a toggle is sent.
        if (ConnectionTaskFragment.panelData.testManActive) {
            manutImage.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            manutImage.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
        if (ConnectionTaskFragment.panelData.testSensorWalkActive) {
            testSensorImage.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            testSensorImage.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
        if (ConnectionTaskFragment.panelData.maintenanceDue) {
            onDemandImage.setImageResource(R.drawable.ic_stato_zona_chiuso);
        } else {
            onDemandImage.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
        // The tag row's label switches between the remove and add texts with tamperAlarm, matching
        // the branch its click handler takes.
        if (ConnectionTaskFragment.panelData.tamperAlarm) {
            tagImage.setImageResource(R.drawable.ic_stato_zona_chiuso);
            tagTv.setText(R.string.util_tag_del);
        } else {
            tagTv.setText(R.string.util_tag_add);
            tagImage.setImageResource(R.drawable.ic_stato_zona_aperto);
        }
        // The radiocom label switches with lowAlarm, the same flag whose opposite the click
        // handler sends.
        if (ConnectionTaskFragment.panelData.lowAlarm) {
            radiocomImage.setImageResource(R.drawable.ic_stato_zona_chiuso);
            radiocomTv.setText(R.string.util_radiocom_disabil);
        } else {
            radiocomImage.setImageResource(R.drawable.ic_stato_zona_aperto);
            radiocomTv.setText(R.string.util_radiocom_abil);
        }
    }

    /**
     * The confirm dialogs share one listener for both buttons, which acts only on
     * DialogInterface.BUTTON_POSITIVE, so "no" falls through without sending anything.
     */
    private void confirmTastDefault() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ConnectionTaskFragment.connection.ReqOrder = "";
                    ConnectionTaskFragment.connection.ReqValue = "";
                    // This command carries no value, so ReqValue is cleared before the call.
                    ConnectionTaskFragment.connection.setLocUsrTastDefault();
                }
            }
        };
        // Both buttons get the same listener. AlertDialog dismisses itself after either button, so
        // no explicit cancel is needed.
        new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm).setTitle(R.string.util_tast_default).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Same yes/no pattern as confirmTastDefault, but a yes calls setLocUsrTastDelete.
     */
    private void confirmTastDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ConnectionTaskFragment.connection.ReqOrder = "";
                    ConnectionTaskFragment.connection.ReqValue = "";
                    ConnectionTaskFragment.connection.setLocUsrTastDelete();
                }
            }
        };
        new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm).setTitle(R.string.util_tast_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Reached only when tamperAlarm is set. A yes sends 0 through the same setLocUsrTagSet that
     * the tag row uses with 1 to add a tag.
     */
    private void confirmTagRemove() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ConnectionTaskFragment.connection.ReqOrder = "";
                    ConnectionTaskFragment.connection.ReqValue = "0";
                    ConnectionTaskFragment.connection.setLocUsrTagSet();
                }
            }
        };
        new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm).setTitle(R.string.util_tag_del).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * This interface must be implemented by the hosting activity; onAttach enforces that.
     */
    public interface OnUtilityListener {
        /**
         * Compared with ConnectionState.isConnected before most device requests in this fragment.
         */
        ConnectionState getConnectionState();

        /**
         * Called here only for the user list, always with argument 0.
         */
        void navigateTo(Screen screen, int argument);

        /**
         * Called in this fragment only before the tag add request.
         */
        void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
    }
}
