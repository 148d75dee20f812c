/*
 * Shows one node as a generated HTML page inside a web view, with favorite, comment, mail, edit,
 * delete and subscription controls around it. onCreateView inflates the layout, wires the views,
 * loads the node's subscribers and marks the node as read. onResume then calls updateScreen, which
 * reloads the node from the DAO and has populateViews rebuild the page through getPreparedHtml.
 * The page's button calls back through the "dialognet" JavaScript bridge into subscribeFromHtml,
 * which adds or removes a "docSubscriber" child node through the activity. The subscribers list
 * and ourSubscription are shared state: isSubscribed fills ourSubscription as a side effect, and
 * unSubscribe relies on that having happened first.
 */
package dk.daltario.dialognet.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.activity.AddNewItemActivity;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.dialog.SubscribeDialog;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.ObservableWebView;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.Settings;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.dialognet.utils.ValidationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class NodeDetailFragment extends DetailFragment {

    private ObservableWebView webView;
    private TextView favoriteTextView;
    private TextView commentCount;
    private ImageView commentIcon;
    private Button editButton;
    private Button deleteButton;
    private View commentView;
    private View favoriteView;
    private String preparedHtmlPage;
    private View parent;

    private View sendView;
    /**
     * Snapshot of the page without its subscription style, button and list. It is rebuilt on every
     * getPreparedHtml call and stays empty until the first page is built, so sendMail mails
     * whatever the last build produced.
     */
    private String textForEmail = "";
    private String parentNodeType;
    /**
     * True in calendar mode, which hides the parent list and, on tablets, routes the edit activity
     * through the parent fragment.
     */
    private boolean isCalendar = false;
    /**
     * Subscriber child nodes of currentNode. The list is reloaded in onCreateView, populateViews
     * and getPreparedSubscriptionForm, so each page build sees fresh data.
     */
    private List<Node> subscribers = new ArrayList<Node>();
    /**
     * Assigned only inside isSubscribed, when a subscriber owned by the given user is found;
     * unSubscribe removes this node.
     */
    private Node ourSubscription;
    /**
     * Read only in onCreateView, so setNodeAsCalendar has an effect only if it is called before
     * the view is created.
     */
    private boolean isCalendarSetFromParent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.fragment_node_detail, null);
        // From here on, the code reads currentNode, so init has to run before initViews and the
        // subscriber lookup.
        init(getArguments(), inflater);
        initViews(parent);
        subscribers=getNodeDao().getSubscribeNodes(currentNode.getId());
        // The boolean result is discarded; the call is made so that ourSubscription is filled in
        // when the current user already has a subscription.
        isSubscribed(User.getCurrent().getId());
        markNoteAsOld(currentNode);

        if (getArguments().getString("type") != null) {
            parentNodeType = getArguments().getString("type");
        }

        // Calendar mode can be requested either by the "node_calendar" argument or by
        // setNodeAsCalendar; both hide the parent container and its divider.
        if (getArguments().getBoolean("node_calendar") || isCalendarSetFromParent) {
            isCalendar = true;
            parent.findViewById(R.id.parent_root_container).setVisibility(View.GONE);
            parent.findViewById(R.id.parent_divider).setVisibility(View.GONE);
        }

        // The side list of sibling nodes is built only on tablets outside calendar mode, and it is
        // filtered by the parent type when the arguments supply one.
        if (UiUtils.isTabletDevice(activity) && !isCalendar) {
            if (parentNodeType != null) {
                initParentList(parent, currentNode, parentNodeType, nodeComparator);
            } else {
                initParentList(parent, currentNode, nodeComparator);
            }
        }

        // After recreation, a delete confirmation restored by the child fragment manager gets this
        // fragment back as its listener. selectedNode is restored so that a confirmation still
        // acts on the node that was chosen.
        if(savedInstanceState!=null){
            ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment)getChildFragmentManager().
                                                                findFragmentByTag("ConfirmDialogFragment");
            if(confirmDialogFragment!=null) {
                confirmDialogFragment.setListener(this);
            }

            selectedNode=(Node)savedInstanceState.getSerializable("selectedNode");
        }

        return parent;
    }

    public void setNodeAsCalendar() {
        isCalendarSetFromParent = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is rebuilt on every resume, so changes made in other screens show up when the
        // user returns.
        updateScreen();
        // The static SubscribeDialog.SHOW flag reopens the name dialog on resume, for example
        // after a rotation while the dialog was showing.
        if(SubscribeDialog.SHOW){
            showSubscribeDialog();
        }
    }

    private void initViews(View parent) {
        webView = (ObservableWebView) parent.findViewById(R.id.observable_webview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Caching is disabled, and the cache and history are cleared, so every load renders
        // freshly built HTML.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.clearCache(true);
        webView.clearHistory();
        webView.reload();

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                // Each finished load nudges the page down by 5 pixels.
                view.scrollBy(0, 5);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Above JELLY_BEAN the URL is percent-decoded before it is matched. Encoded braces
                // or colons in a local link then become plain characters that the lastIndexOf
                // calls can find.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    url = decodeUrl(url);
                }
                // Local links carry a node id between the last ':' and the last '}'. For
                // "{localLink:42}", start points after ':' and end points at '}', giving "42". If
                // there is no '}', end is -1, substring throws, and the exception is only logged.
                if (url.contains("localLink:")) {
                    int start = url.lastIndexOf(':') + 1;
                    int end = url.lastIndexOf('}');
                    try {
                        long localID = Long.parseLong(url.substring(start, end));

                        Node localNode = getNodeDao().getNodeById(localID);
                        if (localNode == null) {
                            Toast.makeText(activity, getString(R.string.error_not_available), Toast.LENGTH_SHORT).show();
                        } else {
                            // The linked node opens in a new fragment that uses this screen's
                            // style; an id that is missing from the DAO only shows a toast.
                            BaseFragment baseFragment = activity.getFragmentByNode(localNode, getFragmentStyle());
                            activity.itemSelected(baseFragment);
                        }
                    } catch (java.lang.Exception e) {
                        Log.e("DetailScreen", "Can't open locallink.");
                    }

                } else if (url.startsWith("tel:")) {
                    // The dial intent is wrapped in a try block because startActivity throws when
                    // no dialer activity exists, for example on tablets without a phone.
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("DetailScreen", "Can't dial. No phone.");
                    }
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(Intent.createChooser(intent, getString(R.string.select)));
                } else {
                    // Any other URL is loaded in the same web view rather than in an external
                    // browser.
                    view.loadUrl(url);
                }

                // Returning true for every URL means the web view never navigates on its own; each
                // link goes through one of the branches above.
                return true;
            }
        });

        // Exposes this fragment to page scripts as "dialognet"; getButton's onclick calls
        // dialognet.subscribeFromHtml(). On API 17 and later, only methods annotated with
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(this, "dialognet");


        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // For a view with id R.id.text, the parent is kept from stealing the gesture while
                // the finger is down, and it is released on ACTION_UP. Returning false still lets
                // the view handle the touch itself.
                if (view.getId() == R.id.text) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        favoriteView = parent.findViewById(R.id.node_favorite_view);
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFavorite();
            }
        });
        favoriteTextView = (TextView) parent.findViewById(R.id.node_favorite_image);

        sendView = parent.findViewById(R.id.node_send_message_view);
        sendView.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                sendMail();
            }
        });

        commentView = parent.findViewById(R.id.node_comments_view);
        commentView.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                // A Node built from currentNode, with its type set to "comments", is what the
                // activity uses to pick the comments screen; currentNode's own type is not
                // changed.
                Node node = new Node(currentNode);
                node.setType("comments");
                activity.itemSelected(activity.getFragmentByNode(node, getFragmentStyle()));
            }
        });

        commentCount = (TextView) parent.findViewById(R.id.node_comment_count);
        commentIcon = (ImageView) parent.findViewById(R.id.node_comment_icon);

        // manageComment writes to commentCount and commentIcon, so it must run after those two
        // lookups.
        manageComment();

        View editDeleteView = parent.findViewById(R.id.edit_delete_detail_view);
        // Edit and delete are shown only when the node's owner id equals the current user's id as
        // a string. The check at the end of this method hides them again for common users, even
        // when they own the node.
        if (currentNode.getOwnerId().equals(String.valueOf(User.getCurrent().getId())))
            editDeleteView.setVisibility(View.VISIBLE);

        editButton = (Button) parent.findViewById(R.id.node_detail_edit);
        editButton.setOnClickListener(new DialogNetClickListener() {
            @Override
            public void onViewClick(View view) {
                editItem();
            }
        });

        deleteButton = (Button) parent.findViewById(R.id.node_detail_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem();
            }
        });

        if (User.getCurrent().isCommonUser()) {
            editDeleteView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the bridge thread when the page's subscribe button is tapped.
     */
    @JavascriptInterface
    public void subscribeFromHtml() {
        // The page calls this on the web view's bridge thread, so the dialog and the page
        // change are run on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeSubscription();
            }
        });
    }

    /**
     * Builds the page in this order: image, title, owner and date, the node's own HTML text, and
     * then the subscription parts. textForEmail is taken before the subscription parts are
     * appended. The image height is capped at one third of the screen height after pxToDp; a 640
     * value gives a 213px limit.
     */
    protected String getPreparedHtml(Node currentNode) {

        StringBuilder result = new StringBuilder();
        textForEmail = "";

        result.append("<html><head>");

        result.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=5\"></head><body>");



        if (!TextUtils.isEmpty(currentNode.getImage())) {
            String image = Utils.getImageLink(currentNode.getImage());
            int height = UiUtils.pxToDp(UiUtils.getScreenHeight(activity)) / 3;
            result.append("<p align=\"center\"><img src=\"" + (image == null ? null : TextUtils.htmlEncode(image)) + "\" style=\"max-height:"+height+"px\" /></p>");
        } else {
            result.append("<p align=\"center\"><img src=\"file:///android_asset/placeholder.png\" /></p>");
        }


        String title;
        // An empty title falls back to the node name, matching the screen title set in
        // updateScreen.
        if (TextUtils.isEmpty(this.currentNode.getTitle())) {
            title = this.currentNode.getName();
        } else {
            title = this.currentNode.getTitle();
        }
        if (!TextUtils.isEmpty(title)) {
            result.append("<h1>" + TextUtils.htmlEncode(title) + "</h1>");
        }

        String time = "";
        // docEvent shows its start date, and includes the hour when isHideStartTime is true.
        // docArticle shows its creation date with the hour. Other types get no date here.
        if(currentNode.getType().equals("docEvent")){
            if(currentNode.isHideStartTime()){
                time = DateUtils.convertDate(currentNode.getStartDate(), "dd MMMM, HH:mm");
            } else {
                time = DateUtils.convertDate(currentNode.getStartDate(), "dd MMMM");
            }
        } else if (currentNode.getType().equals("docArticle")){
            time = DateUtils.convertDate(currentNode.getCreateDate(), "dd MMMM, HH:mm");
        }

        // The owner is put before the date, giving "owner, date".
        if(!TextUtils.isEmpty(currentNode.getOwner())){
            time = currentNode.getOwner() + ", " + time;
        }
        if (!TextUtils.isEmpty(time)) {

            result.append("<font color=\"#808080\">" + TextUtils.htmlEncode(time) + "</font> <br/><br/>");
        }


        if (!TextUtils.isEmpty(currentNode.getText())) {
            result.append(currentNode.getText());
        }
        String ending = "</body></html>";
        // Taken before the subscription style and button are added, so the mailed text never
        // contains the subscribe button or the participant list.
        textForEmail = result.toString();

        textForEmail = textForEmail + ending;

        // Only the exact string "True" turns on the subscribe button; any other value, or null,
        // falls through to the subscribers-only branch.
        if(this.currentNode.getSubscription()!=null &&
                this.currentNode.getSubscription().equals("True")){
            result.append(getPreparedStyle());
        }

        if(this.currentNode.getSubscription()!=null &&
                this.currentNode.getSubscription().equals("True")){
            // Common users always see "subscribe", because each tap asks them for a name. Other
            // users see "un_subscribe" once isSubscribed finds a subscription they own.
            if (User.getCurrent().isCommonUser()) {
                result.append(getButton(getString(R.string.subscribe)));
            } else {
                if (isSubscribed(User.getCurrent().getId())) {
                    result.append(getButton(getString(R.string.un_subscribe)));
                } else {
                    result.append(getButton(getString(R.string.subscribe)));
                }
            }

            result.append(getPreparedSubscriptionForm());

        } else if(subscribers!=null && !subscribers.isEmpty()){
            result.append(getPreparedStyle());
            result.append(getPreparedSubscriptionForm());
        }

        result.append(ending);

        return result.toString();
    }


    /**
     * The theme color from style is used when validateColor accepts it, and the application
     * default color is used otherwise. The color fills both the button background and the person
     * bullets.
     */
    private String getPreparedStyle(){
        StringBuilder style = new StringBuilder();

        String generalColor = String.valueOf(NodeStyle.default_application_color);
        String buttonPressedColor = "#808080";
        if(ValidationUtils.validateColor(this.style.getColor())){
            generalColor =  this.style.getColor();
        }

        style.append("<style>");
        style.append(".buttonArea { text-align:center; }");
        style.append(".buttonArea .button { display:inline-block; padding:5pt 20pt; border-radius:5pt; background:"+generalColor+"; color:#fff; font-size:15pt; margin-top:10pt;}");
        style.append(".buttonArea .button:active, .buttonArea .button:hover { background:"+buttonPressedColor+"; }");

        style.append(".listArea ul { padding-left: 10pt; }");
        style.append(".listArea ul li { list-style: none; margin-top:5pt;}");
        // The person icon is applied as a mask over a colored background, so each bullet shows the
        // icon tinted with generalColor.
        style.append(".listArea ul li span { -webkit-mask-position: 50% 50%; -webkit-mask-repeat: no-repeat; -webkit-mask-size: 10pt 10pt; ");
        style.append("-webkit-mask-image: url(file:///android_asset/ic_person.png); display: inline-block;");
        style.append("width:10pt; margin-right:5pt; background:"+generalColor+"; }");
        style.append("</style>");

        return style.toString();
    }


    private String getPreparedSubscriptionForm(){
        StringBuilder result = new StringBuilder();
        // Reloads the subscribers and overwrites the field. An empty result returns an empty
        // string, so no list block is added.
        subscribers=getNodeDao().getSubscribeNodes(currentNode.getId());
        if(subscribers.size()>0){
            result.append("<div class='listArea'>");
            result.append("<span>"+getString(R.string.registered_participants)+"</span>");
            result.append("<ul>");
            for(Node node:subscribers){
                // The subscriber's fldName is preferred, with the node name used when it is empty.
                String subscriberName = TextUtils.isEmpty(node.getFldName())?node.getName():node.getFldName();
                // user-entered names are escaped before going into the page
                result.append("<li><span>&nbsp;</span>"+(subscriberName == null ? null : TextUtils.htmlEncode(subscriberName))+"</li>");
            }
            result.append("</ul>");
            result.append("</div>");
        }
        return result.toString();
    }

    /**
     * The title is inserted without encoding; both callers pass string resources.
     */
    private String getButton(String title){
        String s="<div class='button' onclick='dialognet.subscribeFromHtml()'><span>"+title+"</span></div>";
        return "<div class='buttonArea'>"+s+"</div>";
    }

    private String decodeUrl(String url) {
        try {
            // UTF-8 is always supported, so the catch block is not reached in practice and the
            // original URL is returned unchanged.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("DetailScreen", "Can't decode url.");
        }
        return url;
    }

    private void editItem() {
        Intent intent = new Intent(activity, AddNewItemActivity.class);
        intent.putExtra("node_style", getFragmentStyle());
        intent.putExtra("node", currentNode);
        intent.putExtra("editable_node", currentNode);
        intent.putExtra("type", currentNode.getType());

        // In tablet calendar mode the edit activity is started on behalf of the parent fragment,
        // so the parent receives the result. Otherwise this fragment's onActivityResult refreshes
        // the screen.
        if (UiUtils.isTabletDevice(activity) && isCalendar) {
            activity.startActivityFromFragment(getParentFragment(), intent, AddNewItemActivity.REQUEST_CODE);
        } else {
            startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
        }
    }

    private void deleteItem() {
        // selectedNode is what onSaveInstanceState stores, so the pending delete survives
        // recreation. The dialog tag is the one onCreateView searches for.
        selectedNode = currentNode;
        ConfirmDialogFragment.newInstanse(getResources().getString(R.string.confirm_delete), style, this).
                show(getChildFragmentManager(), "ConfirmDialogFragment");
    }

    private void populateViews() {
        subscribers = getNodeDao().getSubscribeNodes(currentNode.getId());
        preparedHtmlPage = getPreparedHtml(currentNode);

        manageComment();
        webView.clearCache(true);
        webView.clearHistory();
        // Appending the current time gives every load a distinct base URL, while relative links in
        // the node text still resolve against the server URL.
        webView.loadDataWithBaseURL(Settings.getServerUrl() + System.currentTimeMillis(), preparedHtmlPage, "text/html", "UTF-8", null);

        // Only the "remove" icon is set here; changeFavorite switches it back to "add".
        if (User.getCurrent().isFavorite(currentNode)) {
            favoriteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_remove, 0, 0, 0);
        }
    }

    private void manageComment() {
        List<Node> comments = getNodeDao().getCommentNodes(currentNode.getId());

        // The comments control is visible when the node is commentable or already has comments.
        // The count and the filled icon are set only when there are comments, so a node that is
        // not commentable but has 3 comments shows "3".
        if (currentNode.isCommentable() || comments.size() != 0) {
            commentView.setVisibility(View.VISIBLE);
            if (comments.size() != 0) {
                commentCount.setText(String.valueOf(comments.size()));
                commentIcon.setImageResource(R.drawable.ic_comment_full);
            }
        } else {
            commentView.setVisibility(View.GONE);
        }

    }

    private void changeFavorite() {
        // The icon is switched before the user's favorites list changes, and then the node is
        // saved so the new favorite state is stored.
        if (User.getCurrent().isFavorite(currentNode)) {
            favoriteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_add, 0, 0, 0);
            User.getCurrent().removeFromFavorites(currentNode);
        } else {
            favoriteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_remove, 0, 0, 0);
            User.getCurrent().addToFavorites(currentNode);
        }
        getNodeDao().updateNode(currentNode);
    }

    private void sendMail() {
        String email = User.getCurrent().getEmail();
        String type = "message/rfc822";
        String tEmail;
        if (TextUtils.isEmpty(email))
            tEmail = "";
        else
            tEmail = email;

        String title;
        if (TextUtils.isEmpty(this.currentNode.getTitle())) {
            title = this.currentNode.getName();
        } else {
            title = this.currentNode.getTitle();
        }

        // Html.fromHtml reduces the page snapshot to plain text for the mail body; the recipient
        // becomes an empty string when the user has no email.
        String msg = Html.fromHtml(textForEmail).toString();

        Uri uri = null;

        Utils.sendEmail(getActivity(), type, tEmail, title, msg, uri);
    }


    @Override
    public void dataUpdated() {
        // The remove flag decides between leaving the screen after a delete and redrawing after
        // any other data change.
        if(remove){
            activity.moveBack();
        } else {
            updateScreen();
        }
    }

    private void updateScreen(){
        // The node is reloaded by id. A null result means it no longer exists, so the screen is
        // closed instead of drawn.
        currentNode = getNodeDao().getNodeById(currentNode.getId());

        if (currentNode == null) {
            activity.moveBack();
        } else {
            setTitle(TextUtils.isEmpty(currentNode.getTitle()) ? currentNode.getName() : currentNode.getTitle());
            populateViews();
            UiUtils.hideSoftKeyboard(getActivity());
            if (parentAdapter != null) {
                parentAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the edit activity triggers a refresh; a cancelled edit
        // leaves the page as it is.
        if (requestCode == AddNewItemActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            updateScreen();
        }
    }

    private void changeSubscription() {
        // A non-common user with a subscription is unsubscribed. A common user always goes to
        // subscribe, which opens the name dialog. The node is saved in every case.
        if (!User.getCurrent().isCommonUser() && isSubscribed(User.getCurrent().getId())) {
            unSubscribe();
        } else if(User.getCurrent().isCommonUser()){
            subscribe();
        } else if(!User.getCurrent().isCommonUser() && !isSubscribed(User.getCurrent().getId())){
            subscribe();
        }
        getNodeDao().updateNode(currentNode);
    }

    private void subscribe(){
        // Repeats the subscription check so that a direct call cannot add a second subscriber node
        // for the same account.
        if(!User.getCurrent().isCommonUser() && isSubscribed(User.getCurrent().getId())){
            return;
        }

        if(User.getCurrent().isCommonUser()){
            showSubscribeDialog();
        } else {
            User user = User.getCurrent();
            // The account's user name is preferred, with the display name used when it is empty.
            String name = TextUtils.isEmpty(user.getUserName())?user.getName():user.getUserName();
            executeSubscribe(name);
        }
    }

    private void showSubscribeDialog(){
        SubscribeDialog subscribeDialog = new SubscribeDialog(activity, style.getColor(), new SubscribeDialog.SubscribeClickListener() {
            @Override
            public void subscribe(String name) {
                // An empty name from the dialog is ignored, and no subscriber node is created.
                if(!TextUtils.isEmpty(name)) {
                    executeSubscribe(name);
                }
            }
        });
        subscribeDialog.show();
    }

    private void executeSubscribe(String userName){
        Node newNode=new Node();
        newNode.setParentId(currentNode.getId());
        newNode.setNodeName(userName);
        newNode.setHide(false);
        newNode.setName(userName);
        // The owner id is stored as the same string that isSubscribed compares against, so the new
        // subscriber is recognized on the next page build.
        newNode.setOwnerId(String.valueOf(User.getCurrent().getId()));
        newNode.setType("docSubscriber");
        activity.addNode(newNode);
    }

    /**
     * Matches owner ids as strings, so user 17 matches a subscriber whose owner id is "17". It
     * stops at the first match and records it in ourSubscription.
     */
    private boolean isSubscribed(long userId){
        boolean subscrived=false;
        if(subscribers !=null){
            for(Node someNode:subscribers){
                if(!TextUtils.isEmpty(someNode.getOwnerId()) && someNode.getOwnerId().equals(String.valueOf(userId))){
                    subscrived=true;
                    ourSubscription = someNode;
                    break;
                }
            }
        }
        return subscrived;
    }

    private void unSubscribe(){
        // Relies on isSubscribed having just set ourSubscription, which changeSubscription ensures
        // by calling it first.
        if(ourSubscription!=null) {
            activity.removeNode(ourSubscription);
        }
    }

    public void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
        // Saves the node that is pending deletion and the remove flag, so a confirmation that is
        // still open after recreation applies to the same node.
        outstate.putSerializable("selectedNode", selectedNode);
        outstate.putBoolean("remove", remove);
    }
}
