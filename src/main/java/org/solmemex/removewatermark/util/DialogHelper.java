/*
 * Shows the app's custom dialogs. Every public method first returns without showing anything when
 * the Context is an Activity that is finishing, or on API 17 and later is already destroyed, so no
 * window is attached to an Activity that is going away. The dialog is then built inside a Runnable
 * passed to RemoveLogoApplication.runOnMainThread. The custom dialogs inflate layout_popup_alert
 * or layout_popup_input, fill the title and message views and wire the buttons. Callbacks of type
 * ParameterizedRunnable get their results through parameter fields set just before run().
 */
package org.solmemex.removewatermark.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import java.util.ArrayList;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.model.ParameterizedRunnable;

public class DialogHelper {
    /**
     * Shows a single button that only dismisses the dialog. The layout's button row
     * rl_btn_positive takes the click, and btn_positive only carries the label.
     */
    public static void showAlert(final Context context, final String title, final String message, final String btnMessage) {
        if( context instanceof Activity) {
            // Activity.isDestroyed exists only from JELLY_BEAN_MR1 (API 17), so older versions can
            // check only isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                    return;
                }
            } else {
                if( ((Activity) context).isFinishing() ) {
                    return;
                }
            }
        }
        // The Activity check above runs on the caller's thread; inflating and showing the dialog
        // happen later, inside this Runnable.
        RemoveLogoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = new AlertDialog.Builder(context).create();
                final View dialogView = View.inflate(context, R.layout.layout_popup_alert, null);
                ((TextView) dialogView.findViewById(R.id.txt_title)).setText(title);
                ((TextView) dialogView.findViewById(R.id.txt_message)).setText(message);
                ((TextView) dialogView.findViewById(R.id.btn_positive)).setText(btnMessage);
                dialogView.findViewById(R.id.rl_btn_positive).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.setView(dialogView);
                // Because the dialog is not cancelable, the back key and outside touches do not
                // close it, so the button is the only way out.
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Same dialog as showAlert, but a click first runs action if it is not null and then
     * dismisses. The action therefore runs while the dialog is still showing.
     */
    public static void showAlertWithAction(final Context context, final String title, final String message, final String btnMessage, final Runnable action) {
        if( context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                    return;
                }
            } else {
                if( ((Activity) context).isFinishing() ) {
                    return;
                }
            }
        }
        RemoveLogoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = new AlertDialog.Builder(context).create();
                final View dialogView = View.inflate(context, R.layout.layout_popup_alert, null);
                ((TextView) dialogView.findViewById(R.id.txt_title)).setText(title);
                ((TextView) dialogView.findViewById(R.id.txt_message)).setText(message);
                ((TextView) dialogView.findViewById(R.id.btn_positive)).setText(btnMessage);
                dialogView.findViewById(R.id.rl_btn_positive).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(action!=null) {
                            action.run();
                        }
                        alert.dismiss();
                    }
                });
                alert.setView(dialogView);
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Shows one, two or three buttons, one for each non-null, non-empty option label. Clicking a
     * button sets its callback's parameter to the remember-choice result, runs the callback if it
     * is not null, and then dismisses the dialog.
     */
    public static void showOptionsAlert(final Context context, final String title, final String message, final String optionA, final String optionB,
                                        final String optionC, final ParameterizedRunnable onOptionA,
                                        final ParameterizedRunnable onOptionB, final ParameterizedRunnable onOptionC, final boolean rememberChoice) {
        if( context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                    return;
                }
            } else {
                if( ((Activity) context).isFinishing() ) {
                    return;
                }
            }
        }
        RemoveLogoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = new AlertDialog.Builder(context).create();
                final View dialogView = View.inflate(context, R.layout.layout_popup_alert, null);
                ((TextView) dialogView.findViewById(R.id.txt_title)).setText(title);
                ((TextView) dialogView.findViewById(R.id.txt_message)).setText(message);

                // Counts the labels that are present. For example, optionA "Yes", optionB null and
                // optionC "" give 1. A count of 0 leaves the layout's default positive button
                // without a label or click handler.
                int numberOfOptions =(optionA!=null && optionA.length()>0?1:0)+(optionB!=null && optionB.length()>0?1:0)+(optionC!=null && optionC.length()>0?1:0);
                // With one option, the standard positive button is used. The label and the click
                // handler both take the first present option in A, B, C order, so the text shown
                // and the callback run always match.
                if(numberOfOptions==1) {
                    String singleOptionTitle;
                    if(optionA!=null && optionA.length()>0) {
                        singleOptionTitle = optionA;
                    } else if(optionB!=null && optionB.length()>0) {
                        singleOptionTitle = optionB;
                    } else if(optionC!=null && optionC.length()>0) {
                        singleOptionTitle = optionC;
                    } else {
                        singleOptionTitle = "";
                    }
                    ((TextView) dialogView.findViewById(R.id.btn_positive)).setText(singleOptionTitle);
                    dialogView.findViewById(R.id.rl_btn_positive).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(optionA!=null && optionA.length()>0) {
                                if(onOptionA != null) {
                                    // Because && short-circuits, the checkbox is looked up only
                                    // when rememberChoice is true, and otherwise the callback
                                    // receives false. getRootView reaches the dialog's root view,
                                    // which holds chk_remember_choice.
                                    onOptionA.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                    onOptionA.run();
                                }
                            } else if(optionB!=null && optionB.length()>0) {
                                if(onOptionB != null) {
                                    onOptionB.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                    onOptionB.run();
                                }
                            } else if(optionC!=null && optionC.length()>0) {
                                if(onOptionC != null) {
                                    onOptionC.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                    onOptionC.run();
                                }
                            }
                            alert.dismiss();
                        }
                    });
                } else if(numberOfOptions==2) {
                    // The single-button row is hidden and the two-button row is shown. Slot
                    // btn_options_a takes the first present option and btn_options_b takes the
                    // second.
                    dialogView.findViewById(R.id.rl_btn_positive).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.rl_two_options).setVisibility(View.VISIBLE);
                    if(optionA !=null && optionA.length()>0) {
                        ((TextView) dialogView.findViewById(R.id.btn_options_a)).setText(optionA);
                        dialogView.findViewById(R.id.btn_options_a).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(onOptionA != null) {
                                    onOptionA.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                    onOptionA.run();
                                }
                                alert.dismiss();
                            }
                        });
                    }
                    if(optionB !=null && optionB.length()>0) {
                        // B goes into the first slot only when A is absent; otherwise A already
                        // holds that slot and B takes the second.
                        if(optionA == null || optionA.length() == 0) {
                            ((TextView) dialogView.findViewById(R.id.btn_options_a)).setText(optionB);
                            dialogView.findViewById(R.id.btn_options_a).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(onOptionB != null) {
                                        onOptionB.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                        onOptionB.run();
                                    }
                                    alert.dismiss();
                                }
                            });
                        } else {
                            ((TextView) dialogView.findViewById(R.id.btn_options_b)).setText(optionB);
                            dialogView.findViewById(R.id.btn_options_b).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(onOptionB != null) {
                                        onOptionB.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                        onOptionB.run();
                                    }
                                    alert.dismiss();
                                }
                            });
                        }
                    }
                    // With exactly two options, C is always the second one, so it always takes
                    // slot b. For example, A empty, B "Keep" and C "Delete" put Keep in slot a and
                    // Delete in slot b.
                    if(optionC !=null && optionC.length()>0) {
                        ((TextView) dialogView.findViewById(R.id.btn_options_b)).setText(optionC);
                        dialogView.findViewById(R.id.btn_options_b).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(onOptionC != null) {
                                    onOptionC.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                    onOptionC.run();
                                }
                                alert.dismiss();
                            }
                        });
                    }
                } else if(numberOfOptions==3) {
                    dialogView.findViewById(R.id.rl_btn_positive).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.rl_three_options).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.btn_options_a2)).setText(optionA);
                    dialogView.findViewById(R.id.btn_options_a2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onOptionA != null) {
                                onOptionA.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                onOptionA.run();
                            }
                            alert.dismiss();
                        }
                    });

                    ((TextView) dialogView.findViewById(R.id.btn_options_b2)).setText(optionB);
                    dialogView.findViewById(R.id.btn_options_b2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onOptionB != null) {
                                onOptionB.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                onOptionB.run();
                            }
                            alert.dismiss();
                        }
                    });

                    ((TextView) dialogView.findViewById(R.id.btn_options_c)).setText(optionC);
                    dialogView.findViewById(R.id.btn_options_c).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onOptionC != null) {
                                onOptionC.parameter = rememberChoice && ((CheckBox)v.getRootView().findViewById(R.id.chk_remember_choice)).isChecked();
                                onOptionC.run();
                            }
                            alert.dismiss();
                        }
                    });
                }
                // The checkbox is made visible only when rememberChoice is true. Callbacks read
                // its state only in that case.
                if(rememberChoice) {
                    dialogView.findViewById(R.id.chk_remember_choice).setVisibility(View.VISIBLE);
                }

                alert.setView(dialogView);
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Shows a text input dialog. The positive callback receives the EditText in parameter and the
     * AlertDialog in parameter2, and clicking positive does not dismiss the dialog. The callback
     * can read the text and close the dialog through parameter2, or leave it open. Clicking
     * negative runs negativeAction if it is not null, hides the keyboard and dismisses.
     */
    public static void showInputDialog(final Context context, final String title, final String message, final String negativeText, final String positiveText, final Runnable negativeAction,  final ParameterizedRunnable positiveAction) {
        if( context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                    return;
                }
            } else {
                if( ((Activity) context).isFinishing() ) {
                    return;
                }
            }
        }
        RemoveLogoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = new AlertDialog.Builder(context).create();
                final View dialogView = View.inflate(context, R.layout.layout_popup_input, null);
                ((TextView) dialogView.findViewById(R.id.txt_title)).setText(title);
                ((TextView) dialogView.findViewById(R.id.txt_message)).setText(message);
                final EditText text = (EditText) dialogView.findViewById(R.id.et_input);

                // Before show, each present button gets its label and has its click listener
                // cleared; a button whose text is null or empty keeps its layout defaults.
                if(negativeText!=null && negativeText.length()>0) {
                    ((TextView) dialogView.findViewById(R.id.btn_negative)).setText(negativeText);
                    dialogView.findViewById(R.id.btn_negative).setOnClickListener(null);
                }
                if(positiveText!=null && positiveText.length()>0) {
                    ((TextView) dialogView.findViewById(R.id.btn_positive)).setText(positiveText);
                    dialogView.findViewById(R.id.btn_positive).setOnClickListener(null);
                }

                alert.setView(dialogView);
                alert.setCancelable(false);
                alert.show();
                // The real click handlers are attached after alert.show(), replacing the cleared
                // listeners set earlier.
                if(positiveText!=null && positiveText.length()>0) {
                    ((TextView) dialogView.findViewById(R.id.btn_positive)).setText(positiveText);
                    dialogView.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(positiveAction!=null) {
                                positiveAction.parameter = text;
                                positiveAction.parameter2 = alert;
                                positiveAction.run();
                            }
                            // The keyboard is hidden after the positive callback runs, even though
                            // the dialog stays open.
                            AppUtils.hideKeyboard(context, text);
                        }
                    });
                }
                if(negativeText!=null && negativeText.length()>0) {
                    ((TextView) dialogView.findViewById(R.id.btn_negative)).setText(negativeText);
                    dialogView.findViewById(R.id.btn_negative).setOnClickListener(null);
                    dialogView.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(negativeAction!=null) {
                                negativeAction.run();
                            }
                            AppUtils.hideKeyboard(context, text);
                            alert.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses a standard list dialog instead of the custom layout. The items and actions are matched
     * by index, and the framework closes the dialog after an item is tapped. A title, plus the
     * info icon, is set only when title is non-empty; cancelable controls whether back or outside
     * touches can close the dialog.
     */
    public static void showItemsDialog(final Context context, final String title, final boolean cancelable, final CharSequence[] items, final ArrayList<Runnable> actions) {
        if( context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                    return;
                }
            } else {
                if( ((Activity) context).isFinishing() ) {
                    return;
                }
            }
        }
        RemoveLogoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(title.length()>0) {
                    builder.setTitle(title);
                    builder.setIcon(R.drawable.ic_info_small);
                }
                builder.setCancelable(cancelable);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index, so actions needs at least as many
                        // entries as items; a null entry means the tap only closes the dialog.
                        if(actions.get(which) != null) {
                            actions.get(which).run();
                        }
                    }
                });
                builder.create().show();
            }
        });
    }
}
