import engine.GameCanvas;
import engine.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** this is the second screen - this displays a navigation menu under a title.
    <br /><br />
    First a language is chosen from the config's "languages" list; its help text file is then loaded.
    The help text files are line based:
    <br /><br /><ul>
    <li><b>rootTitle</b> : the title of the top menu.</li>
   	<li><b>Beacons</b> : labels which get an animated marker next to them.</li>
   	<li><b>Options:Title</b> : the labels of the options of the menu with this title.</li>
   	<li><b>SubMenus:Title</b> : flags telling which of those options open a submenu
		rather than displaying content.</li>
	<li><b>Content:OptionLabel</b> : the text shown for an option. The following lines starting
		with <b>Link&#172;</b> give the path of titles each link of the content jumps to.</li>
	</ul>
	*/
public final class MenuScreen implements GameScreen
{
	/** the height available for the menu or content below the header */
	final int menuHeight;
	
	// the screen elements
	GameCanvas display;
	ThemeLoader resources;
	// the lines of the loaded help text file
	Vector config;
	// the stored indexes within submenu stack
	Vector indexStack;
	// the stored titles within submenu stack
	Vector titleStack;
	// the stored scroll positions within submenu stack
	Vector scrollStack;
	// when state==2, the wrapped content's lines are in here, with format characters
	Vector contentLines;
	// when state==2, the links of the content, each split into the titles of the path leading to it
	Vector linkList;
	// this is used to word-wrap the menu itself
	Vector[] wrappedItems;
	// the title text to display as the header.
	String title;
	// the menu items
	String[] items;
	// labels which get an animated marker next to them
	String[] beacons;
	// the title of the current menu
	String currentTitle;
	// the label used on the "back" button, and for the exit label
	String backLabel,exitLabel;
	
	final int titleDelay,titleSpeed;
	int titleTextWidth;
	// identifies the current state - 0=select documentation type; 1= on an option of a navigation menu; 2= viewing content
	int state;
	// the selected menu item, and layout values from the config
	int selectedIndex,menuGap,titleX,titleY,topContentBorder,selectedColour,selectedX,selectedY,menuImageX,
		menuTextX,textBorder;
	// the first wrapped menu line shown
	int scrollOffset;
	// this is the current line to start drawing the navscreen content from.
	int contentScroll,menuTextBorder,navBarBorder,maxTitleWidth,backButtonID,selectButtonID,
		backTextXBorder,footerTextYBorder;
	// the number of animated markers drawn this frame, and the selected link
	int linkCount,linkIndex;
	/** marker positions and image indexes; the content line of each link and the number of lines it spans */
	int[] linkX,linkY,linkType,linkLine,linkSpan;
	
	/** becomes true to schedule a full repaint */
	boolean dirty;
	// true where the menu item opens a submenu rather than content
	boolean[] subMenuFlags;
	// true when the body of the screen must be redrawn
	boolean needsRedraw;
	
	/** when the screen was created, and when the current title was set */
	long startTime, titleStartTime;
	
	public MenuScreen(GameCanvas display, ThemeLoader resources, Vector config)
	{
		this.display=display;
		this.resources=resources;

		linkX=new int[20];
		linkY=new int[20];
		linkType=new int[20];
		linkLine=new int[10];	linkSpan=new int[linkLine.length];

		display.scheduleTick(this,5,5);
		startTime=System.currentTimeMillis();
		
		titleDelay=Integer.parseInt(ThemeLoader.findValue("titleDelay",config));
		titleSpeed=Integer.parseInt(ThemeLoader.findValue("titleSpeed",config));

		titleX=Integer.parseInt(ThemeLoader.findValue("titleX",config))
				+(display.width-resources.headerBackground.getWidth())/2;
		titleY=Integer.parseInt(ThemeLoader.findValue("titleY",config));
		backButtonID=Integer.parseInt(ThemeLoader.findValue("backButtonID",config));
		selectButtonID=Integer.parseInt(ThemeLoader.findValue("selectButtonID",config));
		menuImageX=Integer.parseInt(ThemeLoader.findValue("menuImageX",config));
		menuTextX=Integer.parseInt(ThemeLoader.findValue("menuTextX",config));
		menuGap=Integer.parseInt(ThemeLoader.findValue("menuGap",config));
		selectedColour=ThemeLoader.parseHexColour(ThemeLoader.findValue("selectedColour",config));
		selectedX=Integer.parseInt(ThemeLoader.findValue("selectedX",config));
		selectedY=Integer.parseInt(ThemeLoader.findValue("selectedY",config));
		topContentBorder=Integer.parseInt(ThemeLoader.findValue("topContentBorder",config));
		textBorder=Integer.parseInt(ThemeLoader.findValue("textBorder",config));
		navBarBorder=Integer.parseInt(ThemeLoader.findValue("navBarBorder",config));
		menuTextBorder=Integer.parseInt(ThemeLoader.findValue("menuTextBorder",config));
		backTextXBorder=Integer.parseInt(ThemeLoader.findValue("backTextXBorder",config));
		footerTextYBorder=Integer.parseInt(ThemeLoader.findValue("footerTextYBorder",config));
		backLabel=ThemeLoader.findValue("backLabel",config);
		maxTitleWidth=Integer.parseInt(ThemeLoader.findValue("maxTitleWidth",config));
		
		// the menu offset is parsed but not used
		Integer.parseInt(ThemeLoader.findValue("menuOffset",config));

		indexStack=new Vector();
		titleStack=new Vector();
		scrollStack=new Vector();
		linkList=new Vector();

		menuHeight=display.height-resources.headerBackground.getHeight()-topContentBorder-navBarBorder*2
					-resources.arrowUpSelected.getHeight();

		// the first menu lists the languages
		setItems(ThemeLoader.splitAll(ThemeLoader.findValue("languages",config)));
		state=0;

		currentTitle=ThemeLoader.findValue("languagesTitle",config);
		setTitle(currentTitle);

		// the locale codes of the languages
		String[] codeList=ThemeLoader.splitAll(ThemeLoader.findValue("codes",config));

		// pick the language matching the device locale
		System.gc();
		String locale=System.getProperty("microedition.locale");
		for (int index=0; locale!=null && index<codeList.length; index++)
			if (locale.startsWith(codeList[index])) { selectedIndex=index; onKey(-82); }
	}

	private void setTitle(String title)
	{
		this.title=title;
		titleTextWidth=resources.titleFont.stringWidth(this.title);
		titleStartTime=System.currentTimeMillis();
	}

	/** sets the menu items and word-wraps each of them */
	private void setItems(String[] items)
	{
		this.items=items;
		wrappedItems=new Vector[items.length];
		for (int index=0; index<this.items.length; index++)
			wrappedItems[index]=GameCanvas.wrapText(this.items[index], resources.menuFont,
				resources.headerBackground.getWidth()-menuTextBorder-menuTextX);
	}

	public final void init(GameCanvas display) {}
	
	/** this is called when the screen is shown again */
	public final void activate() { dirty=true; }

	/** returns from content to its menu, or to the parent menu, or terminates the program at the top menu */
	private void goBack()
	{
		dirty=true;
		contentLines=null;	// free memory
		System.gc();
	
		// leaving content returns to its menu
		if (state==2) { state=1; setTitle(currentTitle); }
		else
		{	// already at top, quit
			if (titleStack.size()<2)
			{
				display.shutdown();
			}
			else
			{
				selectedIndex=((Integer)indexStack.lastElement()).intValue();
				indexStack.removeElementAt(indexStack.size()-1);
				scrollOffset=((Integer)scrollStack.lastElement()).intValue();
				scrollStack.removeElementAt(scrollStack.size()-1);

				currentTitle=(String)titleStack.lastElement();
				setTitle(currentTitle);
				titleStack.removeElementAt(titleStack.size()-1);
				setItems(ThemeLoader.splitAll(ThemeLoader
					.findValue("Options:"+currentTitle,config)) );
				subMenuFlags=ThemeLoader.parseBooleans(ThemeLoader
					.findValue("SubMenus:"+currentTitle,config));
				state=1;
			}
		}
	}
	
	// handles a key press; the key is always reported as handled
	public final boolean onKey(int key)
	{
		// any key press redraws the body of the screen
		needsRedraw=true;
		
		if (key==backButtonID) { goBack(); return true; }
		// the select button acts as the select key
		if (key==selectButtonID)
		{
			return onKey(-82);
		}
		switch (key)
		{
			case -85: // back
				goBack();
				break;

			case -84: // up
				if (state!=2)
				{
					if (selectedIndex==0)
					{	// go to last item in list, and scroll so it is visible
						selectedIndex=items.length-1;
						int heightRequired=0; for (int index=0; index<=selectedIndex; index++)
							heightRequired+=wrappedItems[index].size();
						scrollOffset=Math.max(0,heightRequired-menuHeight/menuGap);
					}
					else
					{
						selectedIndex--;
						int heightRequired=0; for (int index=0; index<selectedIndex; index++)
							heightRequired+=wrappedItems[index].size();
						scrollOffset=Math.min(scrollOffset,heightRequired);
					}
				}
				else if (state==2)
				{
					// UP key changes current link, else scrolls
					if (linkIndex>0 && linkLine[linkIndex-1]>=contentScroll) linkIndex--;
					else
					if (contentScroll>0) contentScroll--;
				}
				break;
			case -83:
			case -80:
				break;
			case -81: // down
				if (state!=2)
				{
					selectedIndex++;
					// scroll menu so selected item is always visible
					if (selectedIndex==items.length)
					{
						selectedIndex=0;
						scrollOffset=0;
					}
					else
					{
						int heightRequired=0; for (int index=0; index<=selectedIndex; index++)
							heightRequired+=wrappedItems[index].size();
						scrollOffset=Math.max(scrollOffset,heightRequired-menuHeight/menuGap);
					}
				}
				else if (state==2)
				{
					// DOWN key changes current link, else scrolls
					if (linkIndex<linkList.size()-1 &&
						contentScroll+menuHeight/resources.mainFont.getHeight()>linkLine[linkIndex+1]) linkIndex++;
					else
					if (contentLines.size()-contentScroll>menuHeight/resources.mainFont.getHeight()) contentScroll++;
				}
				break;
			default:
				// digit keys are ignored
				if (key>='0' && key<='9') break;
	
				dirty=true;
				switch (state)
				{
					case 0:	// load the help file of the chosen language
						try
						{
							config=ThemeLoader.readLines("/"+(selectedIndex+1)+".txt");
						}
						catch(Exception e) { throw new RuntimeException(e.getMessage()); }
						currentTitle=ThemeLoader.findValue("rootTitle",config);
						setTitle(currentTitle);
						setItems(ThemeLoader.splitAll(ThemeLoader
							.findValue("Options:"+currentTitle,config)) );
						subMenuFlags=ThemeLoader.parseBooleans(ThemeLoader
							.findValue("SubMenus:"+currentTitle,config));
						titleStack.addElement(currentTitle);
						backLabel=ThemeLoader.findValue("backLabel",config);
						exitLabel=ThemeLoader.findValue("exitLabel",config);
						selectedIndex=scrollOffset=0;
						state=1;
						// beacons have animated markers
						beacons=ThemeLoader.splitAll(ThemeLoader.findValue("Beacons",config).toLowerCase());
						break;
	
					case 1:
						// open a submenu, or show the content of the selected option
						contentLines=null;	// free memory
						System.gc();
						if (subMenuFlags[selectedIndex])
						{
							// go into it, with title at top
							titleStack.addElement(currentTitle);
							indexStack.addElement(new Integer(selectedIndex));
							scrollStack.addElement(new Integer(scrollOffset));
							currentTitle=items[selectedIndex];
							setTitle(currentTitle);
							setItems(ThemeLoader.splitAll(ThemeLoader
								.findValue("Options:"+currentTitle,config)) );
							subMenuFlags=ThemeLoader.parseBooleans(ThemeLoader
								.findValue("SubMenus:"+currentTitle,config));
							selectedIndex=scrollOffset=0;
						}
						else
						{
							final String contentKey="Content:"+items[selectedIndex];
							while (!linkList.isEmpty()) linkList.removeElementAt(0);
							int index=0; while(!(config.elementAt(index)).toString()
								.startsWith(contentKey+'='))
								index++;
							// the "Link\u00ac" lines following the content give the paths of its links
							for (int link=index+1; link<config.size() && 
								((String)(config.elementAt(link))).startsWith("Link\u00ac"); link++)
								linkList.addElement(ThemeLoader
									.splitAll((String)config.elementAt(link)));
							contentLines=GameCanvas.wrapText(ThemeLoader.findValue(contentKey,config), 
								resources.mainFont, resources.headerBackground.getWidth()-textBorder*2);
							// find the lines where links start
							linkIndex=0;
							for (int line=0; line<contentLines.size(); line++)
							{
								String lineText=(String)contentLines.elementAt(line);
								int loc=0;
								while ((loc=lineText.indexOf('\u00ac', loc)+1)>0)
									if (loc<lineText.length()-1 && lineText.charAt(loc)=='s')
									{
										if (linkIndex==linkLine.length)
										{
											int[] grown=new int[linkIndex*2];
											System.arraycopy(linkLine,0,grown,0,linkIndex);
											linkLine=grown;
											grown=new int[linkIndex*2];
											System.arraycopy(linkSpan,0,grown,0,linkIndex);
											linkSpan=grown;
										}
										linkLine[linkIndex]=line;
										// a link without its end on this line spans two lines
										linkSpan[linkIndex]=(lineText.indexOf('\u00ac', loc)==-1)?2:1;
										linkIndex++;
									}
							}
	
							setTitle(items[selectedIndex]);
							linkIndex=0;
							// advance to state 2, browse it
							state=2;
							contentScroll=0;
						}
						break;
					case 2: // follow the selected link
						if (linkList.isEmpty())
						{
							goBack();
							return true;
						}
						final String[] jumpThrough=(String[])linkList.elementAt(linkIndex);
						
						// return to the top menu
						while (titleStack.size()>1)
						{
							titleStack.removeElementAt(1);
							indexStack.removeElementAt(0);
							scrollStack.removeElementAt(0);
						}
						
						// walk through the menus of the link's path, stacking each one
						state=1;
						int count=1; while (count<jumpThrough.length-1)
						{
							currentTitle=jumpThrough[count++];
							setItems(ThemeLoader.splitAll(ThemeLoader
								.findValue("Options:"+currentTitle,config)) );
							// the last menu of the path is not stacked
							if (count<jumpThrough.length-1)
							{
								for (int index=0; index<items.length; index++)
									if ((items[index]).equals(jumpThrough[count]))
									{
										titleStack.addElement(currentTitle);
										indexStack.addElement(new Integer(index));
										scrollStack.addElement(new Integer
												(Math.max(0,index-menuHeight/menuGap+1)));
										break;
									}
							}
						}
						
						subMenuFlags=ThemeLoader.parseBooleans(ThemeLoader
								.findValue("SubMenus:"+currentTitle,config));
						selectedIndex=scrollOffset=0;
						// move down to the link's target and select it
						while (!(items[selectedIndex]).equals(jumpThrough[jumpThrough.length-1]))
							onKey(-81);

						onKey(-82);
						return true;
					default:
						return true;
				}
				System.gc();
		}
		return true;
	}
	
	public final void pause() { dirty=true; }

	private boolean isBeacon(String item)
	{
		item=item.toLowerCase();
		for (int index=0; beacons!=null && index<beacons.length; index++)
			if (beacons[index].toLowerCase().equals(item)) return true;
		return false;
	}

	public final void paint(Graphics g)
	{
		if (dirty)
		{
			g.setColor(resources.variant);
			g.fillRect(0,0,(display.width-resources.headerBackground.getWidth())/2,display.height);
			g.fillRect((display.width+resources.headerBackground.getWidth())/2,0,
				(display.width-resources.headerBackground.getWidth())/2,display.height);
			g.drawImage(resources.headerBackground,display.width/2,
						0,
						Graphics.TOP|Graphics.HCENTER);
			needsRedraw=true;
		}
		
		// the title scrolls sideways when it is wider than the space for it, pausing at each end
		final int titleOffset=Math.max(0,Math.min(((int)((System.currentTimeMillis()-titleStartTime)%
				(titleDelay*2+titleSpeed*Math.max(0,titleTextWidth-maxTitleWidth)))-titleDelay)/titleSpeed,
						titleTextWidth-maxTitleWidth));
		g.setClip(titleX,
					titleY,
					maxTitleWidth, resources.titleFont.getHeight());
				if (dirty==false)
				{
					// clear the title area
					g.drawImage(resources.headerBackground, display.width/2, 0, Graphics.TOP|Graphics.HCENTER);
				}
		resources.titleFont.drawString(g, title,titleX-titleOffset,titleY, -1, true);
		g.setClip(0,0,display.getWidth(),display.getHeight());

		if (needsRedraw)
		{
			// tile in the rest of the screen.
			for (int by=resources.headerBackground.getHeight(); by<display.height;
						by+=resources.background.getHeight())
				g.drawImage(resources.background, (display.width-resources.headerBackground.getWidth())/2, by, 
					Graphics.TOP|Graphics.LEFT);

			// draw footer label
			resources.footerFont.drawString(g, 
				(state==1 && indexStack.isEmpty())?exitLabel:backLabel,
				display.width-backTextXBorder, display.height-footerTextYBorder-resources.footerFont.getHeight(),
				1);
		}

		g.translate((display.width-resources.headerBackground.getWidth())/2,
					resources.headerBackground.getHeight());
		// draw the scroll arrows
		if (needsRedraw)
		{
			g.drawImage((state!=1 && contentScroll<=0)?
				resources.arrowUpNormal:resources.arrowUpSelected,
				(resources.headerBackground.getWidth()-navBarBorder)/2, 
				display.height-resources.headerBackground.getHeight()-navBarBorder, 
				Graphics.BOTTOM|Graphics.RIGHT);

			g.drawImage((state!=1 && (contentLines==null ||
						contentLines.size()-contentScroll<=
					menuHeight/resources.mainFont.getHeight()))?
						resources.arrowDownNormal:resources.arrowDownSelected,
						(resources.headerBackground.getWidth()+navBarBorder)/2, 
						display.height-resources.headerBackground.getHeight()-navBarBorder, 
						Graphics.BOTTOM|Graphics.LEFT);
		}
		
		// draw the content or the menu, collecting the animated markers
		if (needsRedraw)
		{
			linkCount=0;
			if (isBeacon(title))
			{	// the title is a beacon, so it gets a marker after it
				linkX[linkCount]=titleX+Math.min(maxTitleWidth,titleTextWidth);
				linkY[linkCount]=titleY-2;
				linkType[linkCount]=1;
				linkCount++;
			}

			if (state==2)
			{
				int y=topContentBorder;
				for (int line=0; line<contentLines.size()
							&& (line+1)*resources.mainFont.getHeight()<=menuHeight; line++)
				{
					String lineValue=(String)contentLines.elementAt(line+contentScroll);
					
					int x=textBorder;
					int linkColour=0;
					// each "%i=" code is followed by the name of an image drawn inline
					segmentLoop: do {
						int segmentStart;
						String text=(segmentStart=lineValue.indexOf("%i="))>=0?
										lineValue.substring(0,segmentStart): lineValue;
						// '\u00ac' codes switch between plain text and link text
						do {
							String begin;
							String rest;
							int nextColour=linkColour;
							int end=text.indexOf("\u00ac");
							if (end>=0)
							{
								begin=text.substring(0,end);
								if (text.charAt(end+1)!='s' && text.charAt(end+1)!='l')
								{
									// the text before this code is link text, the text after it plain
									linkColour=(line+contentScroll>=linkLine[linkIndex]
										&& line+contentScroll<linkLine[linkIndex]+linkSpan[linkIndex]?
											-1: 1);
									nextColour=0;
								}
								else
								// the text after this code is link text
								nextColour=(line+contentScroll>=linkLine[linkIndex]
									&& line+contentScroll<linkLine[linkIndex]+linkSpan[linkIndex]?
									-1: 1);
								rest=text.substring(end+2);
							} else
							{
								begin=text;
								rest=null;
							}
							text=rest;
							
							if (linkColour==0)
							{
								x=resources.mainFont.drawString(g, begin, x, y, true);
							}
							else
							{
								int width;
								if (linkColour==1)
								{
									// draw underlined
									width=resources.mainFont.drawString(g, begin, x, y, true)-x;
									g.setColor(2320802); g.fillRect(x,
												y-1+resources.mainFont.getHeight(), width, 1);
								}
								else
								{
									// the selected link is drawn highlighted
	 								width=resources.linkFont.stringWidth(begin);
									g.setColor(2320802); g.fillRect(x-1, y+1, width+2, resources.linkFont.getHeight());
									resources.linkFont.drawString(g, begin, x, y, true);
								}
								x+=width;
							}
							linkColour=nextColour;
						}
						while (text!=null);
						
						// now draw the image, if any
						String remainder;
						if (segmentStart>=0)
						{
							lineValue=lineValue.substring(segmentStart+3);
							int index=0;
							while (true)
							{
								// no such image: the rest is drawn as text
								if (index>=resources.images.size()) continue segmentLoop;
								String imageName=(String)resources.imageNames.elementAt(index);
								if (lineValue.startsWith(imageName) && linkCount<linkX.length-1)
								{
									Image image=(Image)resources.images.elementAt(index);
									linkX[linkCount]=(display.width-resources.headerBackground.getWidth())/2
										+x;
									// link position is relative to the screen
									linkY[linkCount]=y+resources.headerBackground.getHeight();
									linkType[linkCount]=index;

									linkCount++;
									// skip image
									x+=image.getWidth();
									remainder=lineValue.substring(imageName.length());
									break;
								}
								index++;
							}
						}
						else remainder=null;
						lineValue=remainder;
					}
					while (lineValue!=null);
					
					y+=resources.mainFont.getHeight();
				}
			}
			else
			{
					for (int by=topContentBorder-scrollOffset*menuGap, line=0,
								mil=0; line<items.length && by+menuGap<=menuHeight; by+=menuGap)
					{
						if (by>=topContentBorder)
						{
							String lineText=(String)wrappedItems[line].elementAt(mil);
							
							if (mil==0) g.drawImage(line==selectedIndex?
								resources.arrowRightSelected:resources.arrowRightNormal, menuImageX, 
											by, Graphics.TOP|Graphics.LEFT);
			
							if (line==selectedIndex)
							{
								// selected item is highlighted
								resources.menuSelectedFont.drawString(g, lineText,
													menuTextX, by+mil, true);
								// draw a line directly underneath this item.
								g.setColor(selectedColour);
								g.drawLine(selectedX,by+selectedY,
											resources.headerBackground.getWidth()-1, 
											by+selectedY);
								}
							else
							{
								resources.menuFont.drawString(g, lineText,
									menuTextX, by+mil, true);
							}
							if (mil==wrappedItems[line].size()-1 && isBeacon(items[line]))
							{
								// mark it as a beacon
								linkX[linkCount]=(display.width-resources.headerBackground.getWidth())/2+
																	menuTextX+resources.menuFont.stringWidth(lineText);
								linkY[linkCount]=by-2+resources.headerBackground.getHeight();
								linkType[linkCount]=0;
								linkCount++;
							}
						}
							
						// next wrapped line, moving on to the next item after its last one
						mil++;
						if (mil==wrappedItems[line].size()) { line++; mil=0; }
					}
			}
		}

		g.translate(-(display.width-resources.headerBackground.getWidth())/2,
					-resources.headerBackground.getHeight());

		// animate the markers
		long now=System.currentTimeMillis();
		for (int link=0; link<linkCount; link++)
		{
			Image image=(Image)resources.images.elementAt(linkType[link]);
			int frames=((Integer)resources.imageWidths.elementAt(linkType[link])).intValue();
			
			g.setClip(linkX[link],
					linkY[link],
					image.getWidth(), image.getHeight()/frames);

if (needsRedraw==false)
			// redraw bkg.
			g.drawImage(linkY[link]<resources.headerBackground.getHeight()?
				resources.headerBackground:
					resources.background,
						display.width/2,
						linkY[link]<resources.headerBackground.getHeight()?
							0: resources.headerBackground.getHeight()+resources.background.getHeight()*
										((linkY[link]-resources.headerBackground.getHeight())/
										resources.background.getHeight()),
						Graphics.TOP|Graphics.HCENTER);

			// the frames are stacked vertically in the image
			int frame=(int)(((now-startTime)/((Integer)resources.imageHeights.elementAt(linkType[link])).
					intValue())%frames);
			g.drawImage(image, linkX[link], linkY[link]-frame*image.getHeight()/frames,
							Graphics.TOP|Graphics.LEFT);

		}

		dirty=false;
		needsRedraw=false;
	}
	
	public final boolean update() { return true; }
}
