/*
 * Shows a browsable grid of community member profiles with a paging strip below it, filled from
 * JSON fetched over HTTP. On creation the activity loads a default listing for the configured
 * country, and the toolbar menu opens either a nick search dialog or a filter dialog. Each path
 * creates one of three inner task classes. The task clears both adapters, sends an asynchronous
 * OkHttp request, parses the USUARIOS and PAGINAS arrays into new user and page lists of that
 * response, and then hands those lists to the adapters on the UI thread. Tapping a page cell starts
 * another request for that page.
 */
package es.cyrelin.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import es.cyrelin.R;
import es.cyrelin.adapter.PaginationAdapter;
import es.cyrelin.adapter.SocialProfileAdapter;
import es.cyrelin.chat.PaginationPage;
import es.cyrelin.chat.SocialProfile;
import es.cyrelin.widget.CustomToast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing community profiles; all three inner task classes write into its list and adapter
 * fields.
 */
public class SocialActivity extends AppCompatActivity {

    /**
     * The list userAdapter starts with; each response hands the adapter a list of its own.
     */
    private ArrayList<SocialProfile> users;
    private SocialProfileAdapter userAdapter;

    /**
     * Backing list for the pagination grid; each entry is built from one element of the server's
     * PAGINAS array.
     */
    private ArrayList<PaginationPage> pages;
    private PaginationAdapter pageAdapter;

    /**
     * Builds a one-field dialog each time it is called, so no dialog state survives between
     * searches.
     */
    public void showSearchDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_social_search, null);
        final EditText searchText = (EditText) view.findViewById(R.id.searchText);

        builder.setTitle("Buscar usuario");
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton("Buscar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String nick = searchText.getText().toString();

                // An empty nick sends no request. Whitespace is not trimmed at this point, so a
                // nick of only spaces still reaches searchByNick.
                if (!nick.equals("")) {
                    try {
                        // A new task and HTTP client are created for every search. The request
                        // itself runs asynchronously, so this call returns before any results
                        // arrive.
                        new NickSearchTask().searchByNick(nick);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The three spinners supply country, sex and sort order. Their current selections are read
     * only when the positive button is pressed.
     */
    public void showFilterDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_social_filter, null);

        final Spinner spinnerCountry = (Spinner) view.findViewById(R.id.pais_spinner);
        final Spinner spinnerSex =  (Spinner) view.findViewById(R.id.sexo_spinner);
        final Spinner spinnerOrder = (Spinner) view.findViewById(R.id.orden_spinner);

        builder.setTitle("Filtrar Resultados");
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton("Buscar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // getSelectedItem().toString() yields the visible label, and that label text is
                // what reaches the server query.
                String country = spinnerCountry.getSelectedItem().toString();
                String sex = spinnerSex.getSelectedItem().toString();
                String order = spinnerOrder.getSelectedItem().toString();

                try {
                    // Argument order matches search(sexo, pais, orden), which differs from the
                    // order the values are read above. Reordering here would swap the query
                    // parameters.
                    new FilterSearchTask().search(sex, country, order);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Sets up the toolbar, wires both grids to adapters over empty lists, registers the page-click
     * handler, and then fires the default country listing. The adapters must exist before loadUrl
     * runs, because the task clears them immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_social);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title, up arrow and white title colour are applied only when an action bar was
        // actually installed from the toolbar.
        if(getSupportActionBar() != null){

            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Comunidad");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);

            // The toolbar's navigation icon closes the activity directly, independent of the
            // menu-item handling in onOptionsItemSelected.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // Lists and adapters are created before any request, so every task can safely call
        // clearProfiles and clearPages on them.
        users = new ArrayList<SocialProfile>();
        userAdapter = new SocialProfileAdapter(this, users);

        pages = new ArrayList<PaginationPage>();
        pageAdapter = new PaginationAdapter(this, pages);

        final GridView gridView = (GridView) findViewById(R.id.gridView);
        final GridView gridPagination = (GridView) findViewById(R.id.gridPagination);

        gridView.setAdapter(userAdapter);
        gridPagination.setAdapter(pageAdapter);

        gridPagination.setOnItemClickListener (new AdapterView.OnItemClickListener (){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The string the pagination adapter returns for the tapped position is used
                // unchanged as the complete request URL. Pages therefore navigate by
                // server-supplied links, not by page number.
                String pageUrl = pageAdapter.getUrl(position);

                try {
                    new UrlSearchTask().loadUrl(pageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        String country = this.getResources().getString(R.string.social_country);

        // Loading default profiles by country
        try {
            new UrlSearchTask().loadUrl("http://www.social-directory.example/mobile/filtrar.php?pais="+country+"&sexo=Todos&orden=Recientes");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This toast appears immediately, before the asynchronous default listing has returned.
        new CustomToast(this, "Conoce a todos los usuarios de nuestra comunidad!", R.drawable.a_info).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_social, menu);
        return true;
    }

    /**
     * Search and filter open their dialogs and then still fall through to the superclass, whose
     * return value becomes the result. Home is consumed here without further action, because the
     * toolbar's navigation listener already handles closing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            case R.id.action_search:
                showSearchDialog();
                break;
            case R.id.action_tune:
                showFilterDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the filter query. Its callback parses both arrays, reports the RESULTADOS count in a
     * toast and refreshes both grids.
     */
    public final class FilterSearchTask {

        /**
         * One client per task instance; every filter search creates a fresh task and therefore a
         * fresh client.
         */
        private final OkHttpClient httpClient = new OkHttpClient();

        public void search(final String sexo, final String pais, final String orden) {

            // Both grids are emptied before the request is sent, so the screen stays blank until
            // the response is applied or fails.
            userAdapter.clearProfiles();
            pageAdapter.clearPages();

            // The three values are concatenated into the query string as given, with no encoding,
            // unlike the nick search.
            Request request = new Request.Builder()
                    .url("http://www.social-directory.example/mobile/filtrar.php?pais="+pais+"&sexo="+sexo+"&orden="+orden)
                    .build();

            // enqueue returns at once, and both callbacks run on an OkHttp background thread, not
            // on the UI thread.
            httpClient.newCall(request).enqueue(new Callback() {

                // A network failure logs the exception and closes the whole activity; no message
                // is shown to the user.
                public void onFailure(Call call, final IOException e) {

                    // Error
                    e.printStackTrace();
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // A non-2xx status exits by throwing before any parsing, so neither the lists
                    // nor the adapters change for that response.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    // string() reads the entire body into memory in one call.
                    final String myResponse = response.body().string();
                    // This response's own lists, handed to the adapters on the main thread
                    final ArrayList<SocialProfile> users = new ArrayList<SocialProfile>();
                    final ArrayList<PaginationPage> pages = new ArrayList<PaginationPage>();
                    if (myResponse != null) {
                        try {
                            final JSONObject json = new JSONObject(myResponse);
                            // getInt throws JSONException when RESULTADOS is missing or
                            // non-numeric. That exception is handled by the parsing-error toast
                            // below.
                            final Integer resultados = json.getInt("RESULTADOS");

                            // Parsing users
                            JSONArray jsonUsuarios = json.getJSONArray("USUARIOS");

                            // Every one of the twelve keys is required; a missing key in any
                            // element throws and stops the loop. Users appended before that point
                            // stay in the list.
                            for (int i=0; i<jsonUsuarios.length(); i++) {

                                JSONObject userJson = jsonUsuarios.getJSONObject(i);

                                String nick = userJson.getString("NICK");
                                String pais = userJson.getString("PAIS");
                                String ciudad = userJson.getString("CIUDAD");
                                String sexo = userJson.getString("SEXO");
                                String edad = userJson.getString("EDAD");
                                String foto = userJson.getString("FOTO");
                                String estado = userJson.getString("ESTADO");
                                String frase = userJson.getString("FRASE");
                                String status = userJson.getString("STATUS");
                                String emoticon = userJson.getString("EMOTICON");
                                String registered = userJson.getString("ALTA");
                                String likes = userJson.getString("LIKES");

                                // The twelve values go to the constructor positionally, so their
                                // order here must match SocialProfile's parameter order.
                                SocialProfile currentUser = new SocialProfile(nick, pais, ciudad, sexo, edad, foto, estado, frase, status, emoticon, registered, likes);
                                users.add(currentUser);
                            }

                            // Parsing pages
                            JSONArray jsonPages = json.getJSONArray("PAGINAS");

                            // Each page element must have URL, NUMBER and CURRENT. A non-boolean
                            // CURRENT makes getBoolean throw.
                            for (int i=0; i<jsonPages.length(); i++) {

                                JSONObject pageJson = jsonPages.getJSONObject(i);

                                String url = pageJson.getString("URL");
                                Integer number = pageJson.getInt("NUMBER");
                                Boolean isCurrent = pageJson.getBoolean("CURRENT");

                                PaginationPage page = new PaginationPage(url, number, isCurrent);
                                pages.add(page);
                            }

                            // Adapter updates and toasts touch views, so they are posted to the
                            // main thread from this background callback.
                            SocialActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    new CustomToast(SocialActivity.this.getApplicationContext(), String.valueOf(resultados) + " resultados encontrados", R.drawable.a_info).show();

                                    userAdapter.setProfiles(users);
                                    pageAdapter.setPages(pages);
                                }
                            });
                        } catch (final JSONException e) {
                            SocialActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SocialActivity.this.getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        // Shown on the UI thread for the same reason as the other toasts raised
                        // from this callback.
                        SocialActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SocialActivity.this.getApplicationContext(), "Couldn't get json from server. Check LogCat for possible errors!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Searches by nickname; otherwise its response handling matches the filter task, including the
     * RESULTADOS toast.
     */
    public final class NickSearchTask {

        private final OkHttpClient httpClient = new OkHttpClient();

        public void searchByNick(final String nick) {

            // Clearing happens synchronously on the calling thread, before the request is built.
            userAdapter.clearProfiles();
            pageAdapter.clearPages();

            // Encode the nick so it cannot alter the query string
            String encodedNick;
            try {
                // For example, " John Doe" becomes "john doe" after lowercasing and trimming, then
                // "john+doe" after form encoding. Likewise "a&b" becomes "a%26b", so the text
                // stays inside the single nick parameter.
                encodedNick = URLEncoder.encode(nick.toLowerCase().trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Reached only if the runtime rejects the charset name. The lowercased, trimmed
                // nick is then used without encoding.
                encodedNick = nick.toLowerCase().trim();
            }

            Request request = new Request.Builder()
                    .url("http://www.social-directory.example/mobile/search.php?nick="+encodedNick)
                    .build();

            // The callback runs off the UI thread; every view update below is posted back with
            // runOnUiThread.
            httpClient.newCall(request).enqueue(new Callback() {

                // As with the filter task, a failed request finishes the activity.
                public void onFailure(Call call, final IOException e) {

                    // Error
                    e.printStackTrace();
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Any non-success status skips parsing entirely and leaves both grids empty
                    // from the earlier clear.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    final String myResponse = response.body().string();
                    // This response's own lists, handed to the adapters on the main thread
                    final ArrayList<SocialProfile> users = new ArrayList<SocialProfile>();
                    final ArrayList<PaginationPage> pages = new ArrayList<PaginationPage>();
                    if (myResponse != null) {
                        try {
                            final JSONObject json = new JSONObject(myResponse);
                            // The count comes from the server's RESULTADOS value, not from the
                            // length of the USUARIOS array, so the two can differ.
                            final Integer resultados = json.getInt("RESULTADOS");

                            // Parsing users
                            JSONArray jsonUsuarios = json.getJSONArray("USUARIOS");

                            // The local nick declared inside this loop shadows the searched nick
                            // parameter; from here on, nick refers to each result's NICK.
                            for (int i=0; i<jsonUsuarios.length(); i++) {

                                JSONObject userJson = jsonUsuarios.getJSONObject(i);

                                String nick = userJson.getString("NICK");
                                String pais = userJson.getString("PAIS");
                                String ciudad = userJson.getString("CIUDAD");
                                String sexo = userJson.getString("SEXO");
                                String edad = userJson.getString("EDAD");
                                String foto = userJson.getString("FOTO");
                                String estado = userJson.getString("ESTADO");
                                String frase = userJson.getString("FRASE");
                                String status = userJson.getString("STATUS");
                                String emoticon = userJson.getString("EMOTICON");
                                String registered = userJson.getString("ALTA");
                                String likes = userJson.getString("LIKES");

                                SocialProfile currentUser = new SocialProfile(nick, pais, ciudad, sexo, edad, foto, estado, frase, status, emoticon, registered, likes);
                                users.add(currentUser);
                            }

                            // Parsing pages
                            JSONArray jsonPages = json.getJSONArray("PAGINAS");

                            // Page entries built here feed the pagination grid, whose taps lead to
                            // loadUrl.
                            for (int i=0; i<jsonPages.length(); i++) {

                                JSONObject pageJson = jsonPages.getJSONObject(i);

                                String url = pageJson.getString("URL");
                                Integer number = pageJson.getInt("NUMBER");
                                Boolean isCurrent = pageJson.getBoolean("CURRENT");

                                PaginationPage page = new PaginationPage(url, number, isCurrent);
                                pages.add(page);
                            }

                            // Count toast and grid refresh are posted together, so both appear in
                            // the same UI-thread pass.
                            SocialActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    new CustomToast(SocialActivity.this.getApplicationContext(), String.valueOf(resultados) + " resultados encontrados", R.drawable.a_info).show();

                                    userAdapter.setProfiles(users);
                                    pageAdapter.setPages(pages);
                                }
                            });
                        } catch (final JSONException e) {
                            // A JSONException message is shown to the user verbatim in a long
                            // toast.
                            SocialActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SocialActivity.this.getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        SocialActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SocialActivity.this.getApplicationContext(), "Couldn't get json from server. Check LogCat for possible errors!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Fetches an arbitrary listing URL, used for the default country listing and for page taps. It
     * does not read RESULTADOS or show a count toast.
     */
    public final class UrlSearchTask {

        private final OkHttpClient httpClient = new OkHttpClient();

        /**
         * The URL must be absolute. Request.Builder.url throws IllegalArgumentException for an
         * unparseable string, and that exception reaches the callers' catch blocks.
         */
        public void loadUrl(String url) {

            // Tapping a page empties both grids before the new page arrives, including the
            // pagination strip that was just tapped.
            userAdapter.clearProfiles();
            pageAdapter.clearPages();

            // Unlike the other two tasks, no query is built here; the caller supplies the full
            // address.
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // Runs asynchronously, so loadUrl returns immediately to onCreate or to the page-click
            // handler.
            httpClient.newCall(request).enqueue(new Callback() {

                // A failure while loading the default listing in onCreate closes the activity
                // almost immediately after it opens.
                public void onFailure(Call call, final IOException e) {

                    // Error
                    e.printStackTrace();
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Non-success responses throw here, so the grids stay cleared.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    final String myResponse = response.body().string();
                    // This response's own lists, handed to the adapters on the main thread
                    final ArrayList<SocialProfile> users = new ArrayList<SocialProfile>();
                    final ArrayList<PaginationPage> pages = new ArrayList<PaginationPage>();
                    if (myResponse != null) {
                        try {
                            // No RESULTADOS lookup happens here, so a response without that key
                            // still parses successfully on this path.
                            final JSONObject json = new JSONObject(myResponse);

                            // Parsing users
                            JSONArray jsonUsuarios = json.getJSONArray("USUARIOS");

                            // Same required twelve keys per user as in the other tasks; any
                            // missing key aborts the rest of the parse.
                            for (int i=0; i<jsonUsuarios.length(); i++) {

                                JSONObject userJson = jsonUsuarios.getJSONObject(i);

                                String nick = userJson.getString("NICK");
                                String pais = userJson.getString("PAIS");
                                String ciudad = userJson.getString("CIUDAD");
                                String sexo = userJson.getString("SEXO");
                                String edad = userJson.getString("EDAD");
                                String foto = userJson.getString("FOTO");
                                String estado = userJson.getString("ESTADO");
                                String frase = userJson.getString("FRASE");
                                String status = userJson.getString("STATUS");
                                String emoticon = userJson.getString("EMOTICON");
                                String registered = userJson.getString("ALTA");
                                String likes = userJson.getString("LIKES");

                                SocialProfile currentUser = new SocialProfile(nick, pais, ciudad, sexo, edad, foto, estado, frase, status, emoticon, registered, likes);
                                users.add(currentUser);
                            }

                            // Parsing pages
                            JSONArray jsonPages = json.getJSONArray("PAGINAS");

                            for (int i=0; i<jsonPages.length(); i++) {

                                JSONObject pageJson = jsonPages.getJSONObject(i);

                                String url = pageJson.getString("URL");
                                Integer number = pageJson.getInt("NUMBER");
                                Boolean isCurrent = pageJson.getBoolean("CURRENT");

                                PaginationPage page = new PaginationPage(url, number, isCurrent);
                                pages.add(page);
                            }

                            // Only the grids are refreshed here; page navigation and the default
                            // listing show no result-count toast.
                            SocialActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userAdapter.setProfiles(users);
                                    pageAdapter.setPages(pages);
                                }
                            });
                        } catch (final JSONException e) {
                            SocialActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SocialActivity.this.getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        SocialActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SocialActivity.this.getApplicationContext(), "Couldn't get json from server. Check LogCat for possible errors!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }
}
