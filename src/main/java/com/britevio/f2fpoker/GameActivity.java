/*
 * Serves as the on-screen client for the Texas Hold'em engine. The engine calls the Client
 * callbacks (joinedTable, handStarted, actorRotated, playerUpdated, boardUpdated, playerActed,
 * act, handFinished, cardsDealt), and the activity moves that work onto the UI thread to update
 * the player list, board, pot and own cards. act holds the calling thread on actionMonitor until a
 * button tap stores selectedAction and notifyActionSelected wakes it. The money slider, jeton
 * control and the three slider button fields decide which bet button is offered. Lifecycle and
 * menu events go out as Constants events through the IEventManager, and isServer gates host-only
 * controls.
 */
package com.britevio.f2fpoker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.controls.AnimationLayerView;
import com.britevio.f2fpoker.controls.JetonControl;
import com.britevio.f2fpoker.controls.PokerSlider;
import com.britevio.f2fpoker.core.ActionHelper;
import com.britevio.f2fpoker.core.BlockingUiThreadRunner;
import com.britevio.f2fpoker.core.CardHelper;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker.core.PokerGameManager;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.core.interfaces.IEventManager;
import com.britevio.f2fpoker.core.interfaces.ILogManager;
import com.britevio.f2fpoker.dialogs.NumberPickerDialog;
import com.britevio.f2fpoker.uiclasses.ButtonGroup;
import com.britevio.f2fpoker.uiclasses.PlayerAdapter;
import com.britevio.f2fpoker.uiclasses.PlayerVM;
import com.britevio.f2fpoker2.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.Client;
import org.ozsoft.texasholdem.HandValue;
import org.ozsoft.texasholdem.HandValueType;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.Table;
import org.ozsoft.texasholdem.TableType;
import org.ozsoft.texasholdem.actions.Action;
import org.ozsoft.texasholdem.actions.AllInAction;
import org.ozsoft.texasholdem.actions.BetAction;
import org.ozsoft.texasholdem.actions.BigBlindAction;
import org.ozsoft.texasholdem.actions.CallAction;
import org.ozsoft.texasholdem.actions.CheckAction;
import org.ozsoft.texasholdem.actions.FoldAction;
import org.ozsoft.texasholdem.actions.RaiseAction;
import org.ozsoft.texasholdem.actions.SmallBlindAction;

@EActivity(R.layout.activity_game)
public class GameActivity extends BaseActivity implements Client {

    /**
     * Starts at 0; each onCreate copies the current count into instanceId and then increments it.
     */
    private static int instanceCounter = 0;
    int instanceId;

    /**
     * Face bitmaps of the own hole cards, kept while the views show the card back so a tap can
     * reveal them without loading them again.
     */
    private Bitmap card1;
    private Bitmap card2;

    private transient ILogManager logger;
    /**
     * Lock and wait object shared by waitForActionSelection (inside act) and notifyActionSelected.
     */
    private Object actionMonitor;
    /**
     * The device name; every "is this me" check compares a Player name against it.
     */
    private String ownName;
    // the action the user has selected and the Activity has returned (see 'act'-method)
    private Action selectedAction;
    /**
     * Table bet passed to the most recent act call.
     */
    private int currentBet;
    // minimum bet to call
    private int currentMinBet;
    // max bet to raise (cash of current player)
    private int currentMaxBet;
    /**
     * Wait condition for act: set to true when act starts and cleared by notifyActionSelected.
     */
    private boolean waitingForAction;
    /**
     * False while act is waiting on this user; both option menus show the take-over item only when
     * it is true.
     */
    private boolean takeoverPossible;
    /**
     * True means the own card views show the back; handStarted resets it to true for each hand.
     */
    private boolean cardsHidden;
    /**
     * Tapping the cards toggles them only while this is true; playerUpdated sets it from the own
     * player's cards.
     */
    private boolean hasCards;
    private boolean currentHandFinished;

    /**
     * AndroidAnnotations binds each field to the layout view whose id matches the field name, so
     * these fields are null until views are bound and startGame runs.
     */
    @ViewById
    LinearLayout cardListView;
    @ViewById
    HListView playerListView;
    @ViewById
    Button callButton;
    @ViewById
    Button raiseButton;
    @ViewById
    Button checkButton;
    @ViewById
    Button foldButton;
    @ViewById
    Button restartRoundButton;
    @ViewById
    Button endGameButton;
    @ViewById
    ImageView ownCardView1;
    @ViewById
    ImageView ownCardView2;
    @ViewById
    Button betButton;
    @ViewById
    Button startNextHandButton;
    @ViewById
    Button removePlayerButton;
    @ViewById
    Button continueButton;
    @ViewById
    TextView handValueTextView;
    @ViewById
    LinearLayout handValueLayout;
    @ViewById
    LinearLayout potLayout;
    @ViewById
    TextView potTextView;
    @ViewById
    Button allInButton;
    @ViewById
    JetonControl jetonControl;
    @ViewById
    PokerSlider moneySlider;
    @ViewById
    ImageView moneySliderFoot;
    @ViewById
    Button undoButton;
    @ViewById
    TextView currentBetTextField;
    @ViewById
    AnimationLayerView animationLayer;

    /**
     * Last pot value shown; animateWinnings counts down from it.
     */
    private int potValue;
    private IEventManager eventMngr;
    /**
     * Holds the four buttons tied to the slider; the slider listener passes one of them to
     * setVisible.
     */
    private ButtonGroup moneySliderButtons;
    /**
     * Guards act against overlapping calls; a second caller sleeps in 10 ms steps until the first
     * clears it.
     */
    private boolean executingActMethod;
    /**
     * Null until joinedTable creates it, which is why most callbacks check it first.
     */
    private PlayerAdapter playerAdapter;

    /**
     * Set by act from the allowed actions and cleared by hideButtons; the slider listener shows
     * the max button at the slider maximum, the min button at the minimum, and the default button
     * otherwise.
     */
    private Button moneySliderMinButton = null;
    private Button moneySliderMaxButton = null;
    private Button moneySliderDefaultButton = null;

    /**
     * Null until onCreateOptionsMenu runs; act and hideButtons check it before toggling the
     * take-over item.
     */
    private Menu optionsMenu;
    private Dialog waitingForServerDialog;

    private boolean isServer;

    /**
     * The event manager is resolved here, before onCreate, so the container needs an IEventManager
     * registered before the activity is instantiated.
     */
    public GameActivity() {
        this.actionMonitor = new Object();
        this.ownName = "";
        this.selectedAction = null;
        this.waitingForAction = false;
        this.takeoverPossible = true;
        this.cardsHidden = true;
        this.hasCards = false;
        this.currentHandFinished = false;
        this.potValue = 0;
        this.eventMngr = DependencyContainer.getInstance().resolve(IEventManager.class);
        this.executingActMethod = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.eventMngr.fireEvent(Constants.EVENT_UICLIENT_PAUSED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.eventMngr.fireEvent(Constants.EVENT_UICLIENT_RESUMED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the shared PokerGameManager before this instance reports itself.
        super.onCreate(savedInstanceState);

        PokerGameManager.getInstance().reset();

        this.instanceId = instanceCounter++;

        IDeviceManager deviceManager = DependencyContainer.getInstance().resolve(IDeviceManager.class);
        // A device with no server name is the host; getServername() returning null gives isServer
        // true, which later shows the take-over, big blind, restart and next-hand controls.
        this.isServer = deviceManager.getServername() == null;
        this.ownName = deviceManager.getCurrentDeviceName();

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getStringArrayExtra returns null when the intent carries no such extra, so listeners of
        // EVENT_UICLIENT_CREATED may receive a null client array alongside this activity.
        String[] clients = getIntent().getStringArrayExtra(Constants.KEY_CLIENT);
        this.eventMngr.fireEvent(Constants.EVENT_UICLIENT_CREATED, Tuples.tuple2(this, clients));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        this.eventMngr.fireEvent(Constants.EVENT_UICLIENT_DESTROYED);
    }

    /**
     * Runs once the views are bound: it wires the slider, jeton and card listeners, and fires
     * EVENT_UICLIENT_STARTGAME last so engine callbacks arrive only after the listeners are in
     * place.
     */
    @AfterViews
    protected void startGame() {

        this.moneySliderButtons = new ButtonGroup(allInButton, betButton, raiseButton, callButton);

        moneySlider.addValueChangedListener(new PokerSlider.ValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                currentBetTextField.setText(JetonValueHelper.provideValueText(newValue));

                // Jetons may add only what is still free above the current bet; for example, max
                // 1000 and value 300 give a jeton maximum of 700.
                int moneyLeft = moneySlider.getMax() - newValue;
                jetonControl.setMax(moneyLeft);

                // The max check comes first, so when min equals max (for example both 200), a
                // value of 200 shows the all-in button rather than the call button.
                if (newValue == moneySlider.getMax() && GameActivity.this.moneySliderMaxButton != null) {
                    moneySliderButtons.setVisible(GameActivity.this.moneySliderMaxButton);
                } else if (newValue == moneySlider.getMin() && GameActivity.this.moneySliderMinButton != null) {
                    moneySliderButtons.setVisible(GameActivity.this.moneySliderMinButton);
                } else if (GameActivity.this.moneySliderDefaultButton != null) {
                    moneySliderButtons.setVisible(GameActivity.this.moneySliderDefaultButton);
                }

            }
        });
        jetonControl.registerListener(new JetonControl.JetonActivatedListener() {
            @Override
            public void jetonActivated(int value, View jeton) {
                animateJeton(jeton);

                // A jeton tap moves the slider only while it is visible, and a sum above the
                // maximum is ignored rather than clamped: value 900, jeton 200 and max 1000 leave
                // the value at 900.
                if (GameActivity.this.moneySlider.getVisibility() == View.VISIBLE) {
                    int currentBet = moneySlider.getValue();
                    if (currentBet + value <= moneySlider.getMax()) {
                        moneySlider.setValue(currentBet + value);
                    }
                }
            }
        });

        jetonControl.setAnimationPlayer(animationLayer);

        // Parks both own cards one full screen height above their place; animateCards later drops
        // them to 0.
        ownCardView1.setTranslationY(-getSizeY());
        ownCardView2.setTranslationY(-getSizeY());

        // Only the second card view has the tap listener; each hide decodes the card_back resource
        // again.
        ownCardView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCards) {
                    if (cardsHidden) {
                        ownCardView1.setImageBitmap(card1);
                        ownCardView2.setImageBitmap(card2);
                        cardsHidden = false;
                    } else {
                        ownCardView1.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.card_back));
                        ownCardView2.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.card_back));
                        cardsHidden = true;
                    }
                }
            }
        });

        this.eventMngr.fireEvent(Constants.EVENT_UICLIENT_STARTGAME);
    }

    /**
     * Flies a copy of the tapped jeton to the slider's screen position, fading it out near the
     * end; when the slider is hidden, it flies straight up by one jeton height from its start.
     */
    private void animateJeton(View jeton) {
        final View animationView = jetonControl.copyJeton(jeton);
        float sourceX = animationView.getTranslationX();
        final float sourceY = animationView.getTranslationY();

        float targetX, targetY;

        int[] barLocation = new int[2];
        moneySlider.getLocationOnScreen(barLocation);

        targetX = (moneySlider.getVisibility() == View.VISIBLE) ? barLocation[0] : sourceX;
        targetY = (moneySlider.getVisibility() == View.VISIBLE) ? barLocation[1] : -jeton.getHeight();

        float curvePercentage = 0.65f;
        int animationDuration = 500;

        Animator xAnim = ObjectAnimator.ofFloat(animationView, "translationX",
                sourceX, targetX);

        Animator yAnim;
        // Scales the sine arc so that sin(0.65π) ≈ 0.891 lands exactly on the target. For example,
        // sourceY 1000 and targetY 400 give a multiplier of about 673: at π/2 the jeton rises to
        // about 327, above the target, and then settles at 400.
        final double verticalMultiplicator = (sourceY - targetY) / (Math.sin(curvePercentage * Math.PI));
        if (moneySlider.getVisibility() == View.VISIBLE) {
            yAnim = ValueAnimator.ofFloat(0, (float) Math.PI * curvePercentage);
            ((ValueAnimator) yAnim).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (int) ((Math.sin((float) valueAnimator.getAnimatedValue())) * verticalMultiplicator);
                    animationView.setTranslationY(sourceY - value);
                }
            });
        } else {
            yAnim = ObjectAnimator.ofFloat(animationView, "translationY",
                    sourceY, targetY);
        }
        Drawable bg = animationView.getBackground();
        Animator alphaAnim = ObjectAnimator.ofInt(bg, "alpha", 255, 0);
        // The fade starts after 300 ms and lasts 200 ms, so the alpha reaches 0 as the 500 ms
        // flight ends.
        alphaAnim.setStartDelay((long) (animationDuration * 0.6));
        alphaAnim.setDuration((long) (animationDuration * 0.4));

        xAnim.setDuration(animationDuration);
        yAnim.setDuration(animationDuration);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(xAnim, yAnim, alphaAnim);

        animationLayer.play(animationView, set);
    }


    /**
     * Engine messages are only logged, through the lazily resolved log manager.
     */
    @Override
    public void messageReceived(String message) {
        getLogManager().info("GameActivity: " + message);
    }

    @Override
    public void joinedTable(TableType type, final int bigBlind, final int startMoney, final List<Player> players) {
        new BlockingUiThreadRunner(this, new Runnable() {
            @Override
            public void run() {
                // Finds the own player by name; the cash lookup below needs a match in the list.
                Player self = null;
                for (Player p : players) {
                    if (p.getName().equals(ownName)) {
                        self = p;
                        break;
                    }
                }

                // Caps jeton money at a quarter of the start money or the own cash, whichever is
                // smaller; start 1000 and cash 800 give 250.
                int maxJetonMoney = Math.min(startMoney / 4, self.getCash());

                playerAdapter = new PlayerAdapter(GameActivity.this, players);
                playerListView.setAdapter(playerAdapter);

                // With big blind 20, the smallest jeton and the jeton minimum are both 10, and the
                // biggest jeton is startMoney / 4.
                jetonControl.setMin(bigBlind / 2);
                jetonControl.setMax(maxJetonMoney);
                jetonControl.setSmallestJeton(bigBlind / 2);
                jetonControl.setBiggestJeton(startMoney / 4);
            }
        }).start();
    }

    @Override
    public void handStarted(Player dealer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardsHidden = true;
                ownCardView1.setTranslationY(-getSizeY());
                ownCardView2.setTranslationY(-getSizeY());

                if (playerAdapter != null) {
                    for (int n = 0; n < playerAdapter.getCount(); ++n) {
                        PlayerVM vm = (PlayerVM) playerAdapter.getItem(n);
                        vm.setLastWinnings(0);
                    }
                    playerAdapter.setShowWinnings(false);
                    playerAdapter.setShowPlayerCards(false);
                    playerAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void actorRotated(final Player actor) {
        new BlockingUiThreadRunner(this, new Runnable() {
            @Override
            public void run() {
                if (!actor.getName().equals(ownName)) {
                    hideButtons();
                }

                if (playerAdapter != null) {
                    playerAdapter.setPlayerInTurn(actor);
                }
            }
        }).start();
    }

    @Override
    public void playerUpdated(final Player player) {
        new BlockingUiThreadRunner(this, new Runnable() {
            @Override
            public void run() {
                if (playerAdapter != null) {
                    playerAdapter.updatePlayer(player);
                }

                // Without exactly two cards, the own images are cleared only when the player also
                // reports no hand cards.
                if (!player.hasCards() || player.getCards().length != 2) {
                    if (player.getName().equals(ownName) && !player.isHasHandCards()) {
                        hasCards = false;
                        ownCardView1.setImageBitmap(null);
                        ownCardView2.setImageBitmap(null);
                    }
                    if (playerAdapter != null) {
                        playerAdapter.getPlayerVM(player).setShowCards(false);
                    }
                } else {
                    if (player.getName().equals(ownName)) {
                        hasCards = true;
                        // Loads the face bitmaps every time, but shows them only when the user has
                        // revealed the cards.
                        card1 = CardHelper.getBigCard(player.getCards()[0], getAssets());
                        card2 = CardHelper.getBigCard(player.getCards()[1], getAssets());
                        if(!cardsHidden) {
                            ownCardView1.setImageBitmap(card1);
                            ownCardView2.setImageBitmap(card2);
                        } else {
                            ownCardView1.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.card_back));
                            ownCardView2.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.card_back));
                        }
                    }
                    // Another player's cards in the list are shown only while that player is
                    // showing them.
                    if (playerAdapter != null && player.isShowing()) {
                        playerAdapter.getPlayerVM(player).setShowCards(true);
                    } else if (playerAdapter != null) {
                        playerAdapter.getPlayerVM(player).setShowCards(false);
                    }
                }
            }
        }).start();
    }

    @Override
    public void boardUpdated(final List<Card> cards, final int bet, final int pot) {
        new BlockingUiThreadRunner(this, new Runnable() {
            @Override
            public void run() {
                setPotValue(pot);
                cardListView.removeAllViews();
                for (Card card : cards) {
                    ImageView iv = new ImageView(GameActivity.this);
                    iv.setImageBitmap(CardHelper.getBigCard(card, getAssets()));
                    iv.setAdjustViewBounds(true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.weight = 1;
                    iv.setLayoutParams(params);
                    cardListView.addView(iv);
                }
            }
        }).start();
    }

    @Override
    public void playerActed(final Player player) {

        new BlockingUiThreadRunner(this, new Runnable() {
            @Override
            public void run() {
                if (playerAdapter != null) {
                    final Action action = player.getAction();
                    if (action != null) {
                        if (action instanceof BigBlindAction) {
                            playerAdapter.setBigBlind(player);
                        } else if (action instanceof SmallBlindAction) {
                            playerAdapter.setSmallBlind(player);
                        }
                    }

                    playerAdapter.updatePlayer(player);

                    animateAction(player);
                }
            }
        }).start();
    }

    @Override
    public Action act(final int bigBlind, final int minBet, final int currentBet, final int cash, final Set<Action> allowedActions) {

        // first: notify old action (if requested)
        notifyActionSelected();

        while (this.executingActMethod)
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }

        this.executingActMethod = true;
        this.takeoverPossible = false;
        this.selectedAction = null;
        this.waitingForAction = true;
        this.currentMinBet = minBet;
        this.currentMaxBet = cash;
        this.currentBet = currentBet;

        // hideButtons is @UiThread, so from this thread it is dispatched to the UI thread ahead of
        // the runnable below.
        hideButtons();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameActivity.this.optionsMenu != null)
                    GameActivity.this.optionsMenu.findItem(R.id.takeOverItem).setVisible(false);

                // Resets the slider to 0 and caps it at the player's cash; the step is half a big
                // blind, for example 10 for a big blind of 20.
                GameActivity.this.moneySlider.setValue(0);
                GameActivity.this.moneySlider.setMax(cash);
                GameActivity.this.moneySlider.setStepwidth(bigBlind / 2);
                GameActivity.this.jetonControl.setMax(cash);

                if (allowedActions.contains(Action.CHECK)) {
                    checkButton.setVisibility(View.VISIBLE);
                }
                // CALL makes the call button the minimum choice and all-in the maximum choice; BET
                // or RAISE sets the default button shown between them.
                if (allowedActions.contains(Action.CALL)) {
                    callButton.setVisibility(View.VISIBLE);
                    GameActivity.this.moneySliderMaxButton = GameActivity.this.allInButton;
                    setMoneySliderVisibility(View.VISIBLE);
                    GameActivity.this.moneySliderMinButton = GameActivity.this.callButton;
                }
                if (allowedActions.contains(Action.BET)) {
                    betButton.setVisibility(View.VISIBLE);
                    GameActivity.this.moneySliderDefaultButton = GameActivity.this.betButton;
                    GameActivity.this.moneySliderMaxButton = GameActivity.this.allInButton;
                    setMoneySliderVisibility(View.VISIBLE);
                }
                if (allowedActions.contains(Action.RAISE)) {
                    raiseButton.setVisibility(View.VISIBLE);
                    GameActivity.this.moneySliderDefaultButton = GameActivity.this.raiseButton;
                    GameActivity.this.moneySliderMaxButton = GameActivity.this.allInButton;
                    setMoneySliderVisibility(View.VISIBLE);
                }
                if (allowedActions.contains(Action.FOLD)) {
                    foldButton.setVisibility(View.VISIBLE);
                }

                // When CHECK is allowed, the slider starts at the minimum bet; otherwise it starts
                // at the table bet. Example: allowed CALL/RAISE/FOLD and currentBet 40 give min
                // 40, so at 40 the call button shows and above it raise shows.
                GameActivity.this.moneySlider.setMin(allowedActions.contains(Action.CHECK) ? minBet : currentBet);
            }
        });

        // wait until the user has taken an action
        waitForActionSelection();

        hideButtons();
        this.takeoverPossible = true;
        this.executingActMethod = false;

        return this.selectedAction;
    }

    /**
     * Maps the tapped button to selectedAction, reading bet and raise amounts from the slider,
     * then releases act at once or after the bet animation.
     */
    public void actionButtonClicked(View view) {
        Action animationAction = null;
        boolean animate = false;

        if (view == callButton) {
            this.selectedAction = Action.CALL;
            animate = true;
        } else if (view == raiseButton) {
            this.selectedAction = new RaiseAction(moneySlider.getValue());
            animate = true;
        } else if (view == foldButton) {
            this.selectedAction = Action.FOLD;
        } else if (view == continueButton) {
            this.selectedAction = Action.CONTINUE;
        } else if (view == betButton) {
            this.selectedAction = new BetAction(moneySlider.getValue());
            animate = true;
        } else if (view == checkButton) {
            this.selectedAction = Action.CHECK;
        } else if (view == allInButton) {
            // The all-in button never submits ALL_IN itself: it submits the default button's
            // action (raise or bet at the slider value, which is then the maximum) or falls back
            // to call; if neither field is set, selectedAction is left as it was. ALL_IN is only
            // the icon for the animation.
            if (this.moneySliderDefaultButton != null && this.moneySliderDefaultButton != view) {
                this.selectedAction = getButtonAction(this.moneySliderDefaultButton);
            } else if (this.moneySliderMinButton != null && this.moneySliderMinButton != view) {
                this.selectedAction = getButtonAction(this.moneySliderMinButton);
            }
            animate = true;
            animationAction = Action.ALL_IN;
        }

        final Action action = animationAction != null ? animationAction : selectedAction;
        // For animated actions, act is released only by the animation callback, so the engine
        // continues after the flight ends.
        if (animate) {
            animateBet(action, new Runnable() {
                @Override
                public void run() {
                    notifyActionSelected();
                }
            });
        } else {
            notifyActionSelected();
        }
    }

    /**
     * Returns a raise or bet at the current slider value, a call, or null for any other button.
     */
    private Action getButtonAction(Button btn) {
        return btn == raiseButton ? new RaiseAction(moneySlider.getValue()) :
                btn == betButton ? new BetAction(moneySlider.getValue()) :
                        btn == callButton ? Action.CALL :
                                null;
    }


    @UiThread
    protected void hideButtons() {
        callButton.setVisibility(View.GONE);
        raiseButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.GONE);
        foldButton.setVisibility(View.GONE);
        betButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        allInButton.setVisibility(View.GONE);
        setMoneySliderVisibility(View.INVISIBLE);

        if (this.optionsMenu != null)
            this.optionsMenu.findItem(R.id.takeOverItem).setVisible(isServer);

        this.moneySliderDefaultButton = null;
        this.moneySliderMinButton = null;
        this.moneySliderMaxButton = null;
    }

    @UiThread
    protected void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the flag under the monitor and wakes every waiter; with no waiter present, it only
     * clears the flag.
     */
    private void notifyActionSelected() {
        synchronized (actionMonitor) {
            this.waitingForAction = false;
            actionMonitor.notifyAll();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game_menu, menu);
        menu.findItem(R.id.takeOverItem).setVisible(isServer && takeoverPossible);
        optionsMenu = menu;
        return true;
    }

    @Override
    public void roundFinished() {
        if (isServer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restartRoundButton.setVisibility(View.VISIBLE);
                    endGameButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Moving the slider to its minimum also makes the listener show the min button again.
     */
    public void onUndoButtonClicked(View view) {
        moneySlider.setValue(moneySlider.getMin());
    }

    public void onShowHandsClicked(View v) {
        showHands();
    }

    /**
     * The loop rechecks the flag after each wakeup, and an interrupt is only printed, so the wait
     * continues until the flag is cleared.
     */
    private void waitForActionSelection() {
        synchronized (actionMonitor) {
            while (this.waitingForAction) {
                try {
                    actionMonitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The slider, its foot, the bet text and the undo button always change visibility together;
     * the jeton listener tests only the slider's visibility.
     */
    private void setMoneySliderVisibility(int visibility) {
        moneySlider.setVisibility(visibility);
        moneySliderFoot.setVisibility(visibility);
        currentBetTextField.setVisibility(visibility);
        undoButton.setVisibility(visibility);
    }

    private void showChangeBigBlindDialog() {
        // The picker range is twice the small blind limits, so the chosen value is a big blind;
        // cancelling, or having no running table, changes nothing.
        new NumberPickerDialog(this, Constants.SMALLBLIND_MIN * 2, Constants.SMALLBLIND_MAX * 2,
                new NumberPickerDialog.NumberPickerDialogResultListener() {
                    @Override
                    public void onNumberPickerDialogResult(NumberPickerDialog.DialogResult result, int value) {
                        // the table uses the new big blind from the next hand on
                        if (result == NumberPickerDialog.DialogResult.SUCCESS && Table.runningInstance != null)
                            Table.runningInstance.setBigBlind(value);
                    }
                }).show();
    }

    /**
     * Shows the dlg_hands layout in a plain dialog titled with the pokerhands string.
     */
    private void showHands() {
        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.dlg_hands);
        dlg.setTitle(getString(R.string.pokerhands));
        dlg.show();
    }

    /**
     * Moves the confirmation dialog onto the UI thread.
     */
    private void removePlayerRequested(final String playername) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRemovePlayerDialog(playername);
            }
        });
    }

    public void startNextHandButtonClicked(View v) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startNextHandButton.setVisibility(View.GONE);
            }
        });

        // Only the host hides the remove-player button and asks for the next hand; other devices
        // only hide their own button.
        if (isServer) {
            removePlayerButton.setVisibility(View.GONE);
            this.eventMngr.fireEvent(Constants.EVENT_UICLIENT_STARTNEXTHAND);
        }
    }

    /**
     * Builds the popup fresh on each tap, so item visibility reflects the current host and
     * take-over state.
     */
    public void onOptionsButtonClicked(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.game_menu);
        popup.getMenu().findItem(R.id.takeOverItem).setVisible(isServer && takeoverPossible);
        popup.getMenu().findItem(R.id.changeBigBlindItem).setVisible(isServer);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.showHandsItem:
                        showHands();
                        break;
                    case R.id.takeOverItem:
                        // Rechecked at click time because act may have started while the popup was
                        // open.
                        if (takeoverPossible)
                            eventMngr.fireEvent(Constants.EVENT_UICLIENT_TAKEOVER);
                        break;
                    case R.id.refreshItem:
                        eventMngr.fireEvent(Constants.EVENT_UICLIENT_REFRESH);
                        break;
                    case R.id.changeBigBlindItem:
                        showChangeBigBlindDialog();
                        break;
                    case R.id.endGameItem:
                        // After the event, System.exit(0) ends the whole process, not just this
                        // activity.
                        eventMngr.fireEvent(Constants.EVENT_UICLIENT_ENDGAME);
                        finish();
                        System.exit(0);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Offers every other player who still has cash; the menu title is the player name, and the
     * click handler passes it back as the player to remove.
     */
    public void onRemovePlayerClicked(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        // Reads from playerAdapter, which exists only after joinedTable.
        for (int i = 0; i < this.playerAdapter.getCount(); ++i) {
            Player p = ((PlayerVM) this.playerAdapter.getItem(i)).getPlayer();
            if (p.getCash() > 0 && !p.getName().equals(this.ownName))
                popup.getMenu().add(p.getName());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                removePlayerRequested(menuItem.getTitle().toString());
                return true;
            }
        });

        popup.show();
    }

    public void onEndGameClicked(View v) {
        endGameButton.setVisibility(View.GONE);
        restartRoundButton.setVisibility(View.GONE);
        // Fires the end event before finish and System.exit(0) stop the process.
        eventMngr.fireEvent(Constants.EVENT_UICLIENT_ENDGAME);
        finish();
        System.exit(0);
    }

    public void onRestartRoundClicked(View v) {
        // Hides both round-end buttons so the restart can be requested only once.
        endGameButton.setVisibility(View.GONE);
        restartRoundButton.setVisibility(View.GONE);
        eventMngr.fireEvent(Constants.EVENT_UICLIENT_RESTARTROUND);
    }

    @Override
    public void handFinished(Map<HandValue, Map<String, Integer>> winnings, final int remainingPlayerCount) {
        final List<PlayerVM> winningVMs = new ArrayList<>();

        for (HandValue value : winnings.keySet()) {
            Map<String, Integer> handPlayers = winnings.get(value);
            // Announces the hand type only when someone won with it and the type is not ANONYMOUS.
            if (handPlayers.size() > 0 && value.getType() != HandValueType.ANONYMOUS) {
                showHandValueTextView(value.getType().getDescription(), true);
                animateHandValueLabel();
            }

            for (String playerName : handPlayers.keySet()) {
                // Every winner name must be in the adapter, since the returned view model is used
                // at once.
                PlayerVM vm = playerAdapter.getPlayerVM(playerName);
                vm.setWinner(true);
                winningVMs.add(vm);
                int winAmount = handPlayers.get(playerName);
                animateWinnings(playerName, winAmount);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playerAdapter.notifyDataSetChanged();
                    }
                });
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // After another 4.5 s, this clears the winner flags, shows the host its next-hand and
        // remove buttons when more than one player remains, and hides the hand label even if the
        // sleep was interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4500);

                    for (PlayerVM vm : winningVMs)
                        vm.setWinner(false);

                    if (isServer && remainingPlayerCount > 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removePlayerButton.setVisibility(View.VISIBLE);
                                startNextHandButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (InterruptedException e) { }

                showHandValueTextView(null, false);
            }
        }).start();
    }

    @Override
    public void cardsDealt() {
        animateCards();
    }

    @UiThread
    protected void showHandValueTextView(String text, boolean show) {
        if (!show) {
            handValueLayout.setVisibility(View.GONE);
        } else {
            handValueTextView.setText(text);
            handValueLayout.setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    public void animateAction(Player player) {
        Action playerAction = player.getAction();
        int playerIndex = playerAdapter.getPlayerIndex(player.getName());
        // Looks up the row by adapter index among the list's child views; when no child exists
        // there, nothing animates.
        View row = playerListView.getChildAt(playerIndex);

        // An all-in animates only when the player has actually bet something.
        if (playerAction != null && row != null && (
                (playerAction instanceof BetAction) ||
                        (playerAction instanceof RaiseAction) ||
                        (playerAction instanceof CallAction) ||
                        (playerAction instanceof FoldAction) ||
                        (playerAction instanceof CheckAction) ||
                        (playerAction instanceof AllInAction && player.getBet() > 0))) {

            View buttonView = row.findViewById(R.id.actionButtonImageView);

            final View animatedView = new View(this);
            ViewGroup.LayoutParams params = this.animationLayer.generateLayoutParams(buttonView.getWidth() * 10, buttonView.getHeight() * 10);
            animatedView.setLayoutParams(params);

            int[] location = new int[2];
            buttonView.getLocationOnScreen(location);
            animatedView.setTranslationX(location[0]);
            animatedView.setTranslationY(location[1]);

            animatedView.setBackgroundDrawable(ActionHelper.getActionButton(this, playerAction));

            Animator xAnim = ObjectAnimator.ofInt(params, "width", buttonView.getWidth());
            Animator yAnim = ObjectAnimator.ofInt(params, "height", buttonView.getHeight());

            xAnim.setDuration(300);
            yAnim.setDuration(300);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(xAnim, yAnim);

            this.animationLayer.play(animatedView, set);
        }
    }

    @UiThread
    protected void animateWinnings(String playerName, int winAmount) {
        View pot_view = getLayoutInflater().inflate(
                R.layout.pot_textview, null, false);

        int targetWidth = potLayout.getWidth();
        int targetHeight = potLayout.getHeight();

        ViewGroup.LayoutParams params = this.animationLayer.generateLayoutParams(
                targetWidth, targetHeight);
        pot_view.setLayoutParams(params);

        int[] location = new int[2];
        potLayout.getLocationOnScreen(location);

        int playerIndex = this.playerAdapter.getPlayerIndex(playerName);

        int[] playerLocation = new int[2];
        playerListView.getLocationOnScreen(playerLocation);

        // Assumes equal-width player columns; list x 0, width 1000, 4 players, index 2 and label
        // width 100 give 0 + 500 + (125 - 50) = 575.
        int widthPerControl = playerListView.getWidth() / playerAdapter.getCount();

        int endpointx = playerLocation[0] + playerIndex * widthPerControl + (widthPerControl / 2 - targetWidth / 2);
        pot_view.setTranslationX(location[0]);
        pot_view.setTranslationY(location[1]);

        TextView tv = pot_view.findViewById(R.id.pot_textviev_content);
        tv.setText(JetonValueHelper.provideValueText(winAmount));

        Animator xAnim = ObjectAnimator.ofFloat(pot_view, "translationX",
                endpointx);
        xAnim.setDuration(2500);

        // Moves to translationY 0, the top of the animation layer, over 2.5 s.
        Animator yAnim = ObjectAnimator.ofFloat(pot_view, "translationY", 0.0f);
        yAnim.setDuration(2500);

        AnimatorSet combinedAnim = new AnimatorSet();
        combinedAnim.playTogether(xAnim, yAnim);

        // Counts the shown pot down by the win amount over 1.5 s; with pot 600 and win 400, it
        // ends at 200.
        ValueAnimator potAnim = ValueAnimator.ofInt(potValue, potValue - winAmount);
        potAnim.setDuration(1500);
        potAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setPotValue((Integer) valueAnimator.getAnimatedValue());
            }
        });

        PlayerVM vm = this.playerAdapter.getPlayerVM(playerName);
        // Animates lastWinnings on the view model from 0 to the win amount, refreshing the adapter
        // on every frame so the row shows the rising number.
        ObjectAnimator winAnim = ObjectAnimator.ofInt(vm, "lastWinnings", 0, winAmount);
        winAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playerAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        winAnim.setDuration(1500);

        this.animationLayer.play(pot_view, combinedAnim);
        potAnim.start();
        winAnim.start();
    }

    @UiThread
    protected void setPotValue(int value) {
        this.potValue = value;
        potTextView.setText(JetonValueHelper.provideValueText(potValue));
    }

    /**
     * Flies a copy of the current bet text, with the action's icon, from the bet field to the own
     * column, then hands the callback to the animation layer; actionButtonClicked uses it to
     * release act.
     */
    protected void animateBet(Action action, Runnable callback) {
        View bet_view = getLayoutInflater().inflate(
                R.layout.bet_textview, null, false);
        TextView bet_view_tv = bet_view.findViewById(R.id.bet_textviev_content);
        ImageView bet_view_iv = bet_view.findViewById(R.id.bet_textview_icon);

        // The extra 100 px of width leaves room for the icon beside the amount.
        int targetWidth = currentBetTextField.getWidth() + 100;
        int targetHeight = currentBetTextField.getHeight();
        ViewGroup.LayoutParams params = this.animationLayer.generateLayoutParams(targetWidth, targetHeight);
        bet_view.setLayoutParams(params);

        bet_view_iv.setImageDrawable(ActionHelper.getActionButton(this, action));

        int[] location = new int[2];
        currentBetTextField.getLocationOnScreen(location);

        int playerIndex = this.playerAdapter.getPlayerIndex(ownName);
        int[] playerLocation = new int[2];
        playerListView.getLocationOnScreen(playerLocation);

        int widthPerControl = playerListView.getWidth() / playerAdapter.getCount();
        // Uses the same column centering as animateWinnings, keyed by ownName.
        int endpointx = playerLocation[0] + playerIndex * widthPerControl + (widthPerControl / 2 - targetWidth / 2);
        bet_view.setTranslationX(location[0]);
        bet_view.setTranslationY(location[1]);

        bet_view_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        bet_view_tv.setTextColor(currentBetTextField.getTextColors());
        bet_view_tv.setText(currentBetTextField.getText());

        Animator xAnim = ObjectAnimator.ofFloat(bet_view, "translationX", endpointx);
        xAnim.setDuration(500);

        Animator yAnim = ObjectAnimator.ofFloat(bet_view, "translationY", 0.0f);
        yAnim.setDuration(500);

        AnimatorSet combinedAnim = new AnimatorSet();
        combinedAnim.playTogether(xAnim, yAnim);

        this.animationLayer.play(bet_view, combinedAnim, callback);
    }

    @Override
    public void onBackPressed() {
        // Fires EVENT_UICLIENT_BACKPRESSED after the default back handling.
        super.onBackPressed();

        eventMngr.fireEvent(Constants.EVENT_UICLIENT_BACKPRESSED);
    }

    @UiThread
    protected void animateHandValueLabel() {
        this.handValueLayout.setScaleX(5.0f);
        this.handValueLayout.setScaleY(5.0f);

        ViewPropertyAnimator anim = this.handValueLayout.animate();
        anim.setDuration(500);
        anim.scaleX(1.0f).scaleY(1.0f);
        anim.start();
    }

    @UiThread
    protected void animateCards() {
        ObjectAnimator card1Animation = ObjectAnimator.ofFloat(this.ownCardView1, "translationY",
                -getSizeY(), 0);

        ObjectAnimator card2Animation = ObjectAnimator.ofFloat(this.ownCardView2, "translationY",
                -getSizeY(), 0);

        card1Animation.setDuration(300);
        card2Animation.setDuration(300);
        // The second card starts when the first one has landed after 300 ms.
        card2Animation.setStartDelay(300);

        card1Animation.start();
        card2Animation.start();
    }

    /**
     * Fires EVENT_REMOVEPLAYER with the name only when the user confirms; No just closes the
     * dialog.
     */
    private void showRemovePlayerDialog(final String playername) {
        String message = String.format(getString(R.string.dlg_removeplayer_message), playername);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dlg_removeplayer_title).setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        eventMngr.fireEvent(Constants.EVENT_REMOVEPLAYER, playername);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        builder.show();
    }


    /**
     * Returns the display height in pixels; the card views are parked this far above their place.
     */
    private int getSizeY() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Resolves the log manager on first use; the field is transient.
     */
    private ILogManager getLogManager() {
        if (this.logger == null)
            this.logger = DependencyContainer.getInstance().resolve(ILogManager.class);

        return this.logger;
    }
}
