package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.core.ChatScreen;
import es.cyrelin.views.ChatListView;

import java.util.LinkedList;

/**
 * One page per MessageBuffer, each with its own ChatMessageAdapter and ChatListView. Pages are
 * found by name, ignoring case.
 */
public class ChatPagerAdapter extends PagerAdapter {
	private LinkedList<ChatPage> pages;

	private Context context;
	private int padding;
	private ChatScreen listener;

	@SuppressLint("UseSparseArrays")
	public ChatPagerAdapter(Context context) {
		this.context = context;
		pages = new LinkedList<>();
		// 5 dp in pixels. At density 2.0 this gives 10, and at 1.5 it gives 7 because the cast
		// drops the .5.
		padding = (int) (5 * context.getResources().getDisplayMetrics().density);
		// El contexto hace de listener si implementa la interfaz.
		try{
			// If the context does not implement ChatScreen, listener stays null.
			listener = (ChatScreen) context;
		}catch(ClassCastException e){}
	}

	private void refreshPages() {
		notifyDataSetChanged();
	}

	//Para preparar el adaptador ListView.
	private ChatListView createListView() {
		ChatListView chatList = new ChatListView(context);
		chatList.setDivider(null);
		chatList.setDividerHeight(0);
		chatList.setVerticalFadingEdgeEnabled(false);
		chatList.setScrollbarFadingEnabled(false);
		chatList.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		chatList.setPadding(padding, padding, padding, padding);

		return chatList;
	}
	//Nos ayuda a tener un ChatMessageAdapter por canal.
	private ChatMessageAdapter getMessageAdapterAt(int position) {
		ChatPage page = pageAt(position);
		return page != null ? page.getAdapter() : null;
	}
	//Nos ayuda a obtener un ChatPage, para poder sacar ChatMessageAdapter de un canal.
	private ChatPage pageAt(int i) {
		// An out-of-range index gives null instead of throwing. getTitleAt then returns "" and
		// getBuffer returns null.
		return i >= 0 && i < pages.size() ? pages.get(i) : null;
	}

	@Override
	public int getCount() {
		return pages.size();
	}
	@Override
	public int getItemPosition(Object object) {
		return pages.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
	}
	public ChatMessageAdapter getAdapter(String channel) {
		// An unknown channel gives -1, which pageAt turns into null.
		return getMessageAdapterAt(indexOf(channel));
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return getTitleAt(position);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page's own ChatListView is added and returned as the page key. isViewFromObject
		// compares that key by identity.
		ChatPage page = pages.get(position);
		container.addView(page.getListView());
		return page.getListView();
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is detached. The ChatPage and its messages stay in pages.
		container.removeView((View) object);
	}

	public void addBuffer(MessageBuffer buffer) {
		pages.add(new ChatPage(buffer, new ChatMessageAdapter(context), createListView()));
		refreshPages();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	//Obtiene que posiciù ocupa un canal.
	public int indexOf(String channel) {
		final int size = pages.size();
		for (int i = 0; i < size; i++) {
			// The match ignores case, so "#Chan" and "#chan" find the same page and the first
			// match wins. A null channel never matches and gives -1.
			if (pages.get(i).buffer.getName().equalsIgnoreCase(channel)) return i;
		}
		return -1;
	}
	//Elimina el canal correspondiente.
	public void removeAt(int i) {
		// A bad index makes LinkedList.remove throw, unlike the lookups above, which return null.
		pages.remove(i);
		refreshPages();
	}

	//Obtiene el tìtulo de un canal.
	public String getTitleAt(int i) {
		MessageBuffer buffer = getBuffer(i);
		if(buffer!= null){
			return buffer.getName();
		}else {
			return "";
		}
	}

	//Obtiene el canal independiente.
	public MessageBuffer getBuffer(int position) {
		ChatPage page = pageAt(position);
		return page != null ? page.getBuffer() : null;
	}

	/**
	 * Esta clase desempeña el papel de ViewHolder. Se insertan todas las vistas necesarias
	 * de este item. Se le asocia un mensaje y un adaptador único para él.
	 */
	public class ChatPage {
		private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A type 0 message opens a page for its user. Any other type opens the first word
				// of its content, so "nick joined" gives "nick".
				if(ChatPage.this.adapter.getMessage(position) != null) {
					if (ChatPage.this.adapter.getMessage(position).getKind() == 0) {
						if (ChatPage.this.adapter.getMessage(position).getNick() != null) { // El usuario no es nulo.
							String selectedUsername = ChatPage.this.adapter.getMessage(position).getNick();
							listener.onNickSelected(selectedUsername.trim());
						}
					}else {
						String target = ChatPage.this.adapter.getMessage(position).getContent().trim().split(" ", 2)[0];
						listener.onNickSelected(target.trim());
					}
				}
			}
		};

		private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(ChatPage.this.adapter.getMessage(position) != null) {
					String usuario = ChatPage.this.adapter.getMessage(position).getNick();
					String contenido = ChatPage.this.adapter.getMessage(position).getContent();
					// The text is built as "user : content". A null user appears as "null".
					listener.openLink(usuario +" : "+contenido);
					return true;
				}
				return false;
			}
		};

		public MessageBuffer buffer;
		public ChatMessageAdapter adapter;
		public ChatListView listView;

		ChatPage(MessageBuffer buffer, ChatMessageAdapter adapter, ChatListView listView) {
			this.buffer = buffer;
			this.adapter = adapter;
			this.listView = listView;
			listView.setAdapter(adapter);
			// Each page starts pinned to its newest message.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			listView.setStackFromBottom(true);
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);
			listView.setOnDetectScrollListener(new ChatListView.ScrollListener() {
				// Scrolling up leaves ALWAYS_SCROLL so new messages stop pulling the list down,
				// and scrolling down restores it. The flag makes each switch happen once per
				// change of direction.
				boolean scrolledAway = false; //(indica si nos hemos alejado del final)

				@Override
				public void onScrollUp() {
					if (!scrolledAway) {
						scrolledAway = true;
						ChatPage.this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					}
				}

				@Override
				public void onScrollDown() {
					if (scrolledAway) {
						scrolledAway = false;
						ChatPage.this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						ChatPage.this.listView.setStackFromBottom(true);
					}
				}
			});
		}

		public MessageBuffer getBuffer(){
			return buffer;
		}

		public ChatListView getListView() {
			return listView;
		}
		public ChatMessageAdapter getAdapter(){return adapter;}
	}
}
