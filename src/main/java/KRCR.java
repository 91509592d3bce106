import java.awt.Color;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * toolGrid's outer index becomes a button's column (x = i*90) and its inner index the row (y =
 * k*16), so each inner array lists one toolbar column from top to bottom; NULL leaves a gap, and
 * the all-NULL fourth array frees x 270..360 for the colour buttons.
 */
public final class KRCR extends RenderApplet implements KeyListener,MouseListener,MouseMotionListener,Runnable{
	//ツールバーUI
	private Tool[][]toolGrid={
		{Tool.BOX,Tool.CIRCLE,Tool.POLYGON,Tool.SCREW,Tool.MOTOR,Tool.ANCHOR},
		{Tool.DRAG,Tool.MOVE,Tool.ROTATE,Tool.FIXATE,Tool.COLLIDE,Tool.ERASE},
		{Tool.CLONE,Tool.RESTITUTION,Tool.FRICTION,Tool.CAMERA,Tool.TIME,Tool.GRAVITY},
		{Tool.NULL,Tool.NULL,Tool.NULL,Tool.NULL,Tool.NULL,Tool.NULL},
		{Tool.SAVE,Tool.LOAD,Tool.DATA,Tool.NULL,Tool.ZOOMIN,Tool.ZOOMOUT},
		{Tool.UPLOAD,Tool.DOWNLOAD,Tool.NULL,Tool.NULL,Tool.NULL,Tool.RESET}
	};
	/**
	 * Same 6x6 shape as toolGrid; entries stay null where toolGrid holds NULL, which is why every
	 * loop over it checks for null.
	 */
	private Checkbox[][]toolButtons;
	/**
	 * Both are picked out of the tool loop in setup; timeButton.state is kept in step with paused
	 * by the space key, and gravityButton.state decides world gravity and is saved as the "gr"
	 * setting.
	 */
	private Checkbox timeButton,gravityButton;
	private Checkbox redUpButton,redDownButton,greenUpButton,greenDownButton,blueUpButton,blueDownButton;
	Checkbox randomButton;
	/**
	 * Colour channels move in steps of 32 between 0 and 256; where they are drawn as text colour
	 * render caps them at 255 with minInt.
	 */
	int red,green,blue;
	/**
	 * inToolbar is only recomputed while no mouse button is held, so a press that began over the
	 * toolbar keeps acting as a toolbar press until release, and one that began in the world keeps
	 * acting on the world.
	 */
	private boolean paused,inToolbar;
	private PolygonBuilder polygonBuilder;
	private Tool selectedTool;
	//カメラ関連
	World world;
	/**
	 * A world point maps to the screen as world*zoom - offset; the zoom helpers keep zoom between
	 * 1 and 500.
	 */
	float zoom,offsetX,offsetY;
	/**
	 * World point of the latest left press, read on release by the BOX and CIRCLE tools and by
	 * their live previews in render.
	 */
	private float pressWorldX,pressWorldY;
	/**
	 * Screen point where the middle button went down; middle-drag zoom keeps the world point under
	 * it fixed.
	 */
	private int dragStartX,dragStartY;
	//インタラクション関連
	private DragJoint dragHandle;
	/**
	 * selectedBody is the body a MOVE, ROTATE, CLONE, RESTITUTION or FRICTION gesture acts on;
	 * hover() resets it to null every frame the left button is up, which ends the gesture.
	 */
	private Body selectedBody,hoverBody;
	private Joint hoverJoint;
	/**
	 * Difference between the body's angle and the pointer's angle at the press, so a rotation
	 * starts without a jump.
	 */
	private float rotationOffset;
	//UI
	BitmapFont font;
	/**
	 * Holds the followed body; updateFrame fills startX/startY before the step and targetX/targetY
	 * after it.
	 */
	private MouseDrag camera;
	//物体
	Body[]bodies;
	private Joint[]joints;
	private int frameCount;
	//データ管理変数
	private int stopButtonState;
	/**
	 * Writes at most three decimals with Locale.ROOT, so the separator is always '.', as
	 * Float.parseFloat in parseWorld needs; 1.23456f becomes "1.235" and 2.0f becomes "2".
	 */
	private final DecimalFormat numberFormat=new DecimalFormat("0.###",DecimalFormatSymbols.getInstance(Locale.ROOT));
	/**
	 * Uncompressed serialize text kept for the SAVE and LOAD buttons; it never leaves memory.
	 */
	private String snapshot="";
	//ダイアログ
	//テキスト形式
	TextArea dataArea;
	private Button saveButton,loadButton,closeButton;
	private Button uploadButton,cancelButton;
	/**
	 * Twenty buttons per page over five pages address the 100 fileEntries slots.
	 */
	private Button[]fileButtons;
	private Button prevButton,nextButton;
	private int pageIndex;
	/**
	 * Each slot holds one line of the server list: an encoded world whose checksum characters were
	 * cut off before upload.
	 */
	private String[]fileEntries;
	private int fileCount;
	private Label messageLabel;
	/**
	 * Exactly one of uploadMode, textMode and downloadMode is set by runAction together with
	 * dialogOpen; fromDownload blocks re-uploading a downloaded world and snapshotFromDownload
	 * carries that flag along with snapshot.
	 */
	private boolean dialogOpen,savedCollidable,uploadMode,downloadMode,snapshotFromDownload,fromDownload,textMode;

	//アルファベット表
	private static final char[]ALPHABET={
		'T','l','5','q','K','f','m','k','C','v','z','L','t',':','0','1',
		'F','G','o','p','4','2','R','H','Z','x','c','r','s','u','3','g',
		'P','6','e','X','b','D','E','O','8','h','i','S','n','I','a','M',
		'N','J','U','V','j','Q','w','Y','7','9','d','y','W','A','.','B'
	};
	//初期化
	@Override
	final void setup(){
		//RenderApplet都合
		if(isInitializing){
			// The screen size and frame rate are set only while isInitializing is true; the rest
			// of setup runs on every call.
			screenWidth=540;
			screenHeight=420;
			frameRate=50;
		}
		
		font=new BitmapFont(this,"font.gif");
		
		//GUI画像の読み込み
		while(controlCount>0)controls[--controlCount]=null;
		guiImage=loadTexture("gui.gif");
		checkboxOffRed=96;
		checkboxOffGreen=96;
		checkboxOffBlue=96;
		checkboxOnRed=192;
		checkboxOnGreen=192;
		checkboxOnBlue=192;
		
		//色ボタン
		redUpButton=new Checkbox(this,328,0,32,16,">>",font,255,96,96,Checkbox.RANDOM,-1);
		// The up and down arrows sit at x 328 and 270 on rows 0, 16 and 32 for red, green and
		// blue, leaving x 302..328 for the R, G and B letters render draws at x 315.
		redDownButton=new Checkbox(this,270,0,32,16,"<<",font,255,96,96,Checkbox.RANDOM,-1);
		greenUpButton=new Checkbox(this,328,16,32,16,">>",font,96,255,96,Checkbox.RANDOM,-1);
		greenDownButton=new Checkbox(this,270,16,32,16,"<<",font,96,255,96,Checkbox.RANDOM,-1);
		blueUpButton=new Checkbox(this,328,32,32,16,">>",font,96,96,255,Checkbox.RANDOM,-1);
		blueDownButton=new Checkbox(this,270,32,32,16,"<<",font,96,96,255,Checkbox.RANDOM,-1);
		randomButton=new Checkbox(this,270,48,90,16,"Random",font,255,255,255,Checkbox.BUTTON,-1);
		// Random colour mode starts on; while it is on render greys out and disables the six arrow
		// buttons.
		randomButton.state=true;
		addDrawable(redUpButton);
		addDrawable(redDownButton);
		addDrawable(greenUpButton);
		addDrawable(greenDownButton);
		addDrawable(blueUpButton);
		addDrawable(blueDownButton);
		addDrawable(randomButton);
		
		//ツールボタン
		toolButtons=new Checkbox[6][6];
		for(int i=0;i<6;i++){
			for(int k=0;k<6;k++){
				if(toolGrid[i][k]!=Tool.NULL){
					String label=null;
					int group=-1,kind=-1,key=-1;
					// group picks the tint below; kind is TOGGLE for tools that runAction stores
					// as selectedTool, BUTTON for the latched Gravity and Freeze states, and
					// ONE_SHOT for actions; key is a keyboard shortcut, -1 for none.
					switch(toolGrid[i][k]){
					case BOX:label="Box";group=0;kind=Checkbox.TOGGLE;key='b';break;
					case CIRCLE:label="Circle";group=0;kind=Checkbox.TOGGLE;key='c';break;
					case POLYGON:label="Polygon";group=0;kind=Checkbox.TOGGLE;key='p';break;
					case SCREW:label="Screw";group=1;kind=Checkbox.TOGGLE;key='s';break;
					case MOTOR:label="Motor";group=1;kind=Checkbox.TOGGLE;key='t';break;
					case ANCHOR:label="Anchor";group=1;kind=Checkbox.TOGGLE;key='a';break;
					case DRAG:label="Drag";group=2;kind=Checkbox.TOGGLE;key='d';break;
					case MOVE:label="Move";group=2;kind=Checkbox.TOGGLE;key='m';break;
					case ROTATE:label="Rotate";group=2;kind=Checkbox.TOGGLE;key='r';break;
					case FIXATE:label="Fixate";group=2;kind=Checkbox.TOGGLE;key='f';break;
					case COLLIDE:label="Collide";group=2;kind=Checkbox.TOGGLE;key='o';break;
					case ERASE:label="Erase";group=3;kind=Checkbox.TOGGLE;key='e';break;
					case CLONE:label="Clone";group=3;kind=Checkbox.TOGGLE;key='l';break;
					case CAMERA:label="Camera";group=3;kind=Checkbox.TOGGLE;break;
					case RESTITUTION:label="Bounce";group=3;kind=Checkbox.TOGGLE;break;
					case FRICTION:label="Friction";group=3;kind=Checkbox.TOGGLE;break;
					case GRAVITY:label="Gravity";kind=Checkbox.BUTTON;group=4;break;
					case SAVE:label="Save";group=0;kind=Checkbox.ONE_SHOT;break;
					case LOAD:label="Load";group=0;kind=Checkbox.ONE_SHOT;break;
					case UPLOAD:label="Upload";group=0;kind=Checkbox.ONE_SHOT;break;
					case DOWNLOAD:label="Download";group=0;kind=Checkbox.ONE_SHOT;break;
					case DATA:label="Data";group=0;kind=Checkbox.ONE_SHOT;break;
					case TIME:label="Freeze";kind=Checkbox.BUTTON;group=4;break;
					case ZOOMIN:label="Zoom in";group=0;kind=Checkbox.ONE_SHOT;break;
					case ZOOMOUT:label="Zoom out";group=0;kind=Checkbox.ONE_SHOT;break;
					case RESET:label="Reset";group=5;kind=Checkbox.ONE_SHOT;break;
					default:break;
					}
					int tr=0,tg=0,tb=0;
					switch(group){
					case 0:tr=255;tg=255;tb=255;break;
					case 1:tr=255;tg=255;tb=192;break;
					case 2:tr=192;tg=255;tb=192;break;
					case 3:tr=192;tg=192;tb=255;break;
					case 4:tr=255;tg=192;tb=192;break;
					case 5:tr=255;tg=128;tb=128;break;
					default:break;
					}
					// Column i and row k give position (i*90, k*16); Zoom out at toolGrid[4][5]
					// lands at (360,80), and six rows of 16 fill the 96-pixel toolbar strip.
					toolButtons[i][k]=new Checkbox(this,i*90,k<<4,90,16,label,font,tr,tg,tb,kind,key);
					// Pre-checked to match selectedTool, which is set to Tool.BOX further down.
					if(toolGrid[i][k]==Tool.BOX){
						toolButtons[i][k].state=true;
					}
					if(toolGrid[i][k]==Tool.GRAVITY){
						gravityButton=toolButtons[i][k];
						gravityButton.state=true;
					}
					if(toolGrid[i][k]==Tool.TIME){
						timeButton=toolButtons[i][k];
					}
					addDrawable(toolButtons[i][k]);
				}
			}
		}
		
		//ダイアログ
		uploadButton=new Button(this,"Upload",168,204,100,20);
		cancelButton=new Button(this,"Cancel",272,204,100,20);
		// An AWT TextArea that is added to the applet only while the text dialog is open and
		// removed by its Close button.
		dataArea=new TextArea();
		dataArea.setBounds(120,150,300,100);
		saveButton=new Button(this,"Save",168,254,100,20);
		loadButton=new Button(this,"Load",272,254,100,20);
		closeButton=new Button(this,"Close",220,278,100,20);
		messageLabel=new Label("テキスト形式でのデータの読み書きができます");
		messageLabel.setAlignment(Label.CENTER);
		messageLabel.setForeground(new Color(255,255,255));
		messageLabel.setBackground(new Color(96,96,96));
		dataArea.addMouseListener(new SelectAllOnClickListener(this));
		prevButton=new Button(this,"Prev",168,134,100,20);
		nextButton=new Button(this,"Next",272,134,100,20);
		// Five buttons per row, 54 pixels apart, in four rows 30 pixels apart: No.1 sits at
		// (137,158) and No.20 at (353,248).
		fileButtons=new Button[20];
		for(int i=0;i<20;i++){
			fileButtons[i]=new Button(this,"No."+(i+1),137+i%5*54,158+i/5*30,50,26);
		}
		fileEntries=new String[100];
		// A null layout lets the AWT label and text area keep the bounds given by setBounds.
		setLayout(null);
		
		// 256 is the upper bound passed to clampByte for the colour arrows.
		red=256;
		green=256;
		blue=256;
		//初期化
		selectedTool=Tool.BOX;
		polygonBuilder=new PolygonBuilder(this);
		camera=new MouseDrag(this);
		frameCount=0;
		// resetWorld writes gravityButton.state and polygonBuilder.count, so it has to run after
		// the tool loop and the PolygonBuilder have been created.
		resetWorld();
		//物理ワールド取得
		bodies=world.getBodies();
		joints=world.getConstraints();
		//スナップショットの保存
		snapshot=serialize();
	}
	/**
	 * Returns false for null, for a failed checksum or when loadWorld fails; the checksum is
	 * tested first so bad text never touches the current world.
	 */
	private boolean importText(String s){
		if(s==null){
			return false;
		}
		// Removes the line breaks the text dialog's Save inserts, plus any spaces and tabs picked
		// up when pasting.
		s=s.replaceAll("\n|\r|\t| ","");
		
		if(decodeChecked(s, true)==null){
			return false;
		}
		
		fromDownload=false;
		return loadWorld(s, true);
	}
	/**
	 * Sends s as the request body, reads one response line and returns true only if it is exactly
	 * "OK"; an empty response gives a null line, and that exception, like any other, is printed
	 * and yields false.
	 */
	private static boolean postRequest(String uri,String s){
		try{
			URLConnection connection=new URL(uri).openConnection();
			//POST
			connection.setDoOutput(true);
			
			OutputStream stream;
			(stream=connection.getOutputStream()).write(s.getBytes());
			stream.close();
			//レスポンス
			BufferedReader reader;
			s=(reader=new BufferedReader(new InputStreamReader(connection.getInputStream()))).readLine();
			reader.close();
			//成功
			return s.equals("OK");
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * While a dialog is open only its buttons are updated and the world is tidied but not stepped;
	 * otherwise input is handled and the world stepped; both paths rebuild the per-body joint data
	 * and call render.
	 */
	@Override
	final void updateFrame(){
		frameCount++;
		
		if(dialogOpen){
			if(uploadMode){
				uploadButton.update();
				cancelButton.update();
				
				// Both values are recomputed every frame the upload dialog is open, before the
				// click is checked; the p value comes from decodeChecked with its checksum test
				// off.
				String pass=new String(decodeChecked("syP7lV2xfVxWoOz:mWB9dBxZkPYPcqcTRG1s:YxcSv4li9", false)),
				data=compress(serialize());
				
				data=data.substring(0,data.length()-3);//末尾のチェックサム3文字を削除
				
				// Checks run in order: downloaded data is refused, then worlds under five bodies
				// (the ground counts, so four user bodies), then more than 7500 characters; only a
				// successful post or Cancel closes the dialog.
				if(uploadButton.clicked){
					if(fromDownload){
						messageLabel.setText("ダウンロードしたデータです");
					}else if(bodies.length<5){
						messageLabel.setText("もう少し作り込んでください");
					}else if(data.length() > 7500){
						messageLabel.setText("データが大きすぎます");
					}else if(
						postRequest(getCodeBase()+"upload/post.php","p="+pass+
							"&d="+data)
					){
						remove(messageLabel);
						dialogOpen=false;
						uploadMode=false;
					}else{
						messageLabel.setText("しばらく経ってからアップロードしてください");
					}
				}
				if(cancelButton.clicked){
					remove(messageLabel);
					dialogOpen=false;
					uploadMode=false;
				}
			}
			if(textMode){
				saveButton.update();
				loadButton.update();
				closeButton.update();
				if(saveButton.clicked){
					StringBuffer buf=new StringBuffer(compress(serialize()));
					// A newline goes at index 127, then every 128 characters, so each line holds
					// 127 characters; a 300-character string becomes lines of 127, 127 and 46.
					for(int i=127;i<buf.length();i+=128)buf.insert(i,'\n');
					dataArea.setText(buf.toString());
					messageLabel.setText("データを書き出しました");
				}
				if(loadButton.clicked){
					if(importText(dataArea.getText())){
						messageLabel.setText("データを読み込みました");
					}else{
						messageLabel.setText("データが違います");
					}
				}
				if(closeButton.clicked){
					remove(dataArea);
					remove(messageLabel);
					dialogOpen=false;
					textMode=false;
				}
			}
			if(downloadMode){
				prevButton.update();
				nextButton.update();
				closeButton.update();
				for(int i=0;i<20;i++){
					fileButtons[i].update();
					if(fileButtons[i].clicked){
						// The page offset turns a button into a list index: on page 2 the fourth
						// button gives 3+40 = 43, labelled No.44; clicks past fileCount do
						// nothing.
						int index=i+pageIndex*20;
						if(index<fileCount){
							remove(messageLabel);
							dialogOpen=false;
							downloadMode=false;
							fromDownload=true;
							// fromDownload is set before loading so the new world cannot be
							// uploaded again; the checksum test is off because uploaded entries
							// had their checksum characters removed.
							loadWorld(fileEntries[index],false);
						}
					}
				}
				if(closeButton.clicked){
					remove(messageLabel);
					dialogOpen=false;
					downloadMode=false;
				}
				//ページ操作
				if(prevButton.clicked){
					// Adding 4 modulo 5 steps back one page and wraps page 0 to page 4; the next
					// branch wraps 4 to 0.
					pageIndex=(pageIndex+4)%5;
					for(int i=0;i<20;i++){
						fileButtons[i].label="No."+(pageIndex*20+i+1);
					}
				}
				if(nextButton.clicked){
					pageIndex=(pageIndex+1)%5;
					for(int i=0;i<20;i++){
						fileButtons[i].label="No."+(pageIndex*20+i+1);
					}
				}
			}
			//物理ワールドの整理(時間は進めない)
			world.cleanup();
			//物理ワールドを取得
			bodies=world.getBodies();
			// The derived fields are cleared and rebuilt from scratch each frame because bodies
			// and joints can be added, broken or removed in between; contactIndex becomes the
			// body's index in bodies.
			for(int i=0;i<bodies.length;i++){
				Body bodyi;
				(bodyi=bodies[i]).contactIndex = i;
				bodyi.updateShape();
				bodyi.pinned=false;
				bodyi.jointedBodies.clear();
				bodyi.joints.clear();
			}
			joints=world.getConstraints();
			// Drag joints are skipped so a dragged body counts as neither pinned nor connected;
			// contactIndex -1 marks the free end fixed in space, and the contains checks keep
			// jointedBodies free of duplicates when two joints link the same pair.
			for(Joint joint:joints){
				if(joint.type==JointType.JOINT_DRAG) continue;
				joint.bodyA.linkTo(joint.bodyB);
				joint.bodyA.joints.add(joint);
				// pinned records that the body already has a joint pinned to space. SCREW and
				// MOTOR refuse to add a second pin to a pinned body.
				if(joint.bodyB.contactIndex==-1) {
					//自由端
					joint.bodyA.pinned = true;
				} else {
					joint.bodyB.joints.add(joint);
					if(joint.bodyA.contactIndex==-1) {
						//自由端
						joint.bodyB.pinned = true;
					} else {
						//接続
						if(!joint.bodyA.jointedBodies.contains(joint.bodyB)) {
							joint.bodyA.jointedBodies.add(joint.bodyB);
						}
						if(!joint.bodyB.jointedBodies.contains(joint.bodyA)) {
							joint.bodyB.jointedBodies.add(joint.bodyA);
						}
					}
				}
			}
		}else{
			// Outside a dialog, cleanup runs before input only while no mouse button is held or
			// the pointer is over the toolbar; the step or cleanup further down runs every frame.
			if(inToolbar||!mouseLeft&&!mouseRight){
				world.cleanup();
			}
			//キー入力反応
			for(int i=0;i<keyStates.length;i++){
				if(keyStates[i]&&!lastKeyStates[i]){
					if(i==' '){
						paused=!paused;
						timeButton.state=paused;
					}else if(i==';'||i=='+'){
						if(!inToolbar){
							zoomIn(mouseX,mouseY);
						}
					}else if(i=='-'){
						if(!inToolbar){
							zoomOut(mouseX,mouseY);
						}
					}
				}else if(keyStates[i]){
					if(!inToolbar){
						if(i==';'||i=='+'){
							zoomIn(mouseX,mouseY);
						}else if(i=='-'){
							zoomOut(mouseX,mouseY);
						}
					}
				}
			}
			
			// Drawables are updated first so the active and toggled flags read below belong to
			// this frame.
			updateDrawables();
			//ツールバー押下反応
			for(int i=0;i<6;i++){
				for(int k=0;k<6;k++){
					Checkbox button;
					// active fires runAction once; toggled on a zoom button also zooms about
					// screen point (260,250) on every frame it is set.
					if((button=toolButtons[i][k])!=null&&button.active){
						runAction(toolGrid[i][k]);
					}
					if(button!=null&&button.toggled){
						switch( toolGrid[ i ][ k ] ){
						case ZOOMIN:
							zoomIn(260,250);
							break;
						case ZOOMOUT:
							zoomOut(260,250);
							break;
						default:
							break;
						}
					}
				}
			}
			
			//RGB表示の色のポップアップボタン用
			if(redUpButton.active){
				// Each arrow press moves a channel by 32 with bounds 0 and 256; from the starting
				// 256, eight down presses reach 0.
				red=clampByte(red+0x20,0,0x100);
			}
			if(redDownButton.active){
				red=clampByte(red-0x20,0,0x100);
			}
			if(greenUpButton.active){
				green=clampByte(green+0x20,0,0x100);
			}
			if(greenDownButton.active){
				green=clampByte(green-0x20,0,0x100);
			}
			if(blueUpButton.active){
				blue=clampByte(blue+0x20,0,0x100);
			}
			if(blueDownButton.active){
				blue=clampByte(blue-0x20,0,0x100);
			}
			
			//マウス入力反応
			//(ストップボタン)
			if(stopButtonState==0){//ストップボタン押下
				if(mouseLeft&&!lastMouseLeft){//カメラ追従を解除
					camera.body=null;
				}
			}
			if(inToolbar){
				//ツールバー上にてマウスボタンが押下されていないなら
				if(!mouseLeft&&!mouseRight&&!mouseMiddle){
					if(camera.body!=null){//カメラ追従中
						//(ストップボタン)判定
						if(mouseX>=500&&mouseX<540&&mouseY>=96&&mouseY<116){
							//(ストップボタン)押下
							stopButtonState=0;
						}else{
							//(ストップボタン)非押下
							stopButtonState=-1;
						}
					}else{
						//(ストップボタン)非押下
						stopButtonState=-1;
					}
				}
			}else{
				//ツールバー外
				if(mouseMiddle&&!lastMouseMiddle){
					dragStartY=mouseY;
					dragStartX=mouseX;
				}
				
				// Release actions use the tool selected at release time together with
				// pressWorldX/pressWorldY stored by pressTool.
				if(!mouseLeft&&lastMouseLeft){
					//マウスボタンを離したとき
					float centerX,centerY;
					
					float pressScreenX,pressScreenY,x,y;
					float distance;
					float angle;
					
					Body bodyi;
					Body[]bodies=null;
					switch(selectedTool) {
					case BOX:
						//四角形を作成する
						centerX=(pressWorldX+toWorldX(mouseX))/2;
						centerY=(pressWorldY+toWorldY(mouseY))/2;
						pressScreenX=toScreenX(pressWorldX);
						pressScreenY=toScreenY(pressWorldY);
						//サイズ調整
						x=absFloat(pressScreenX-mouseX)/zoom;
						y=absFloat(pressScreenY-mouseY)/zoom;
						//作成する
						if(x>0.05f&&y>0.05f)world.addBody(new BoxBody(this,centerX,centerY,x,y,0,false));
						break;
					case CIRCLE:
						//円を作成する
						//押下した位置が中心
						centerX=pressWorldX;
						centerY=pressWorldY;
						pressScreenX=toScreenX(pressWorldX);
						pressScreenY=toScreenY(pressWorldY);
						//サイズ調整
						x=mouseX-pressScreenX;
						y=mouseY-pressScreenY;
						// The radius is the press-to-release screen distance divided by zoom and
						// the angle points from press to release; at zoom 100 the drag must exceed
						// 2.5 pixels.
						distance=(float)Math.sqrt(x*x+y*y)/zoom;
						angle=atan2(mouseY-pressScreenY,mouseX-pressScreenX);
						//作成する
						if(distance>0.025f)world.addBody(new CircleBody(this,centerX,centerY,distance,angle,false));
						break;
					case POLYGON:
						//多角形を作成する
						polygonBuilder.tryBuild();
						break;
					case SCREW:
						//リボルトジョイントを作成する
						//マウスカーソルにある図形を取得する
						x=toWorldX( mouseX );
						y=toWorldY( mouseY );
						// Anchors are passed as the offsets from each body's position to the click
						// point; the pair is refused if already connected or both static.
						bodies=world.bodiesAt(x,y);
						if(bodies.length>=2){
							//below and above
							Body bodyA = bodies[bodies.length-2];
							Body bodyB = bodies[bodies.length-1];
							//連結済みの2図形間もしくは静的2図形間にはリボルトジョイントを作成しない
							if(!bodyB.jointedBodies.contains(bodyA) && !(bodyB.isStatic && bodyA.isStatic)){
								//リボルトジョイントを作成する
								RevoluteJoint revoluteJoint=new RevoluteJoint(this,bodyA,bodyB,(x-bodyA.position.x),(y-bodyA.position.y),(x-bodyB.position.x),(y-bodyB.position.y));
								world.addConstraint(revoluteJoint);
							}
						}else if(bodies.length>0){
							// With a single body, a static circle at the origin serves as the
							// fixed end, so its anchor offset is simply the click point (x,y);
							// pinned or static bodies are refused.
							bodyi=bodies[bodies.length-1];
							//静的図形にはリボルトジョイントを作成しない
							if(!bodyi.pinned&&!bodyi.isStatic){
								//空間に固定する静的な円
								CircleBody circle=new CircleBody(this,0,0,1f,0,true);
								//リボルトジョイントを作成する
								RevoluteJoint revoluteJoint=new RevoluteJoint(this,circle,bodyi,x,y,(x-bodyi.position.x),(y-bodyi.position.y));
								world.addConstraint(revoluteJoint);
							}
						}
						break;
					case MOTOR:
						//回転モータ付きリボルトジョイントを作成する
						x=toWorldX(mouseX);
						y=toWorldY(mouseY);
						bodies=world.bodiesAt(x,y);
						if(bodies.length>=2){
							//below and above
							Body bodyA=bodies[bodies.length-2];
							Body bodyB=bodies[bodies.length-1];
							//連結済みの2図形間もしくは静的2図形間にはリボルトジョイントを作成しない
							if(!bodyB.jointedBodies.contains(bodyA)&&!(bodyB.isStatic&&bodyA.isStatic)){
								// The torque limit is 100 times the sum of mass and inertia of the
								// dynamic bodies; static bodies add 0. motorSpeed is saved as
								// "sp", and holding keyStates[4] reverses it.
								RevoluteJoint motor;
								(motor=new RevoluteJoint(this,bodyA,bodyB,(x-bodyA.position.x),(y-bodyA.position.y),(x-bodyB.position.x),(y-bodyB.position.y))).enableMotor=true;
								//モータの最大トルク
								motor.maxMotorImpulse=((bodyB.isStatic? 0:(bodyB.mass+bodyB.inertia))+(bodyA.isStatic? 0:(bodyA.mass+bodyA.inertia)))*100f;
								//回転方向(keyStates[4]押下中は逆回転)
								motor.motorSpeed=keyStates[4]?-3.1415925f:3.1415925f;
								world.addConstraint(motor);
							}
						}else if(bodies.length>0){
							// Same single-body rule as SCREW, with the torque limit taken from
							// this body alone: mass 2 and inertia 0.5 give 250.
							bodyi=bodies[bodies.length-1];
							//静的図形にはリボルトジョイントを作成しない
							if(!bodyi.pinned&&!bodyi.isStatic){
								//空間に固定する静的な円
								CircleBody circle=new CircleBody(this,0,0,1f,0,true);
								RevoluteJoint motor;
								(motor=new RevoluteJoint(this,circle,bodyi,x,y,(x-bodyi.position.x),(y-bodyi.position.y))).enableMotor=true;
								//モータの最大トルク
								motor.maxMotorImpulse=(bodyi.mass+bodyi.inertia)*100f;
								//回転方向(keyStates[4]押下中は逆回転)
								motor.motorSpeed=keyStates[4]?-3.1415925f:3.1415925f;
								world.addConstraint(motor);
							}
						}
						break;
					case ANCHOR:
						//フィクスジョイントを作成する
						x=toWorldX(mouseX);
						y=toWorldY(mouseY);
						bodies= world.bodiesAt( x,y );
						// Unlike SCREW and MOTOR there is no single-body case: an anchor is made
						// only between two bodies under the pointer.
						if(bodies.length >= 2){
							Body bodyA=bodies[bodies.length-2];
							Body bodyB=bodies[bodies.length-1];
							//連結済みの2図形間もしくは静的2図形間にはフィクスジョイントを作成しない
							if(!bodyB.jointedBodies.contains(bodyA)&&!(bodyB.isStatic&&bodyA.isStatic)){
								FixateJoint fixateJoint = new FixateJoint(this,bodyA,bodyB,(x-bodyA.position.x),(y-bodyA.position.y),(x-bodyB.position.x),(y-bodyB.position.y));
								world.addConstraint(fixateJoint);
							}
						}
						break;
					// Setting broken on release ends the drag; dragHandle keeps pointing at the
					// broken joint until the next press.
					case DRAG:
						//ドラッグを終了する
						if(dragHandle!=null){
							dragHandle.broken=true;
						}
						break;
					// Clearing isKinematic hands the body back to the physics; selectedBody itself
					// is cleared by hover() on a later frame.
					case MOVE:
						//選択を解除する
						if(selectedBody!=null){
							selectedBody.isKinematic=false;
						}
						break;
					case ROTATE:
						//選択を解除する
						if(selectedBody!=null){
							selectedBody.isKinematic=false;
						}
						break;
					// Gives the clone back the collidable value pressTool took from it before
					// switching collisions off for the move.
					case CLONE:
						if(selectedBody!=null){
							//選択を解除し、衝突設定を戻す
							selectedBody.isKinematic=false;
							selectedBody.collidable=savedCollidable;
						}
						break;
					case RESTITUTION:
						//選択を解除する
						if( selectedBody != null ){
							selectedBody.isKinematic=false;
						}
						break;
					case FRICTION:
						//選択を解除する
						if( selectedBody != null ){
							selectedBody.isKinematic=false;
						}
						break;
					default:
						break;
					}
				}
			}
			
			//カメラ追従の開始点を取得
			if( camera.body != null ){
				// Body positions are sampled before and after the step so camera sees this frame's
				// movement.
				camera.startX = camera.body.position.x;
				camera.startY = camera.body.position.y;
			}
			
			//停止中は時間を進めない
			if(paused) {
				world.cleanup();
			} else {
				world.step();
			}
			
			//カメラ追従の終了点を取得
			if( camera.body != null ){
				camera.targetX = camera.body.position.x;
				camera.targetY = camera.body.position.y;
			}
			camera.update();
			
			//ホバーアイテムを破棄
			hoverBody=null;
			hoverJoint=null;
			
			//ワールドとして作用
			if(!inToolbar){
				//カメラ制御
				if(mouseRight){
					offsetX += lastMouseX - mouseX;
					offsetY += lastMouseY - mouseY;
				}
				
				// hover() clears selectedBody, so it must not run while the left button holds an
				// ongoing gesture.
				if(!mouseLeft){
					//ホバーアイテムを取得
					hover();
				}
				
				// pressTool runs before dragTool in the same frame, so the first drag step already
				// sees the new selection.
				if(mouseLeft&&!lastMouseLeft){
					//マウス押下
					pressTool();
				}
				if( mouseLeft && !mouseRight && !mouseMiddle ){
					//ドラッグ
					dragTool();
				}
				if(mouseMiddle){
					//押下位置を中心にズーム
					int
					screenX = dragStartX,
					screenY = dragStartY;
					// The zoom changes each frame by an amount set by how far the pointer has
					// moved vertically since the middle press: 200 pixels up gives a factor of 1.1
					// per frame.
					float factor = 1f+(dragStartY - mouseY) * 0.0005f;
					
					float
					worldX = toWorldX( screenX ),
					worldY = toWorldY( screenY );
					
					// Measuring the world point under dragStart before and after the zoom and
					// shifting the offset by the difference times the new zoom keeps that point
					// still on screen.
					zoom *= factor;
					if(zoom<1) zoom=1;
					if(zoom>500) zoom=500;
					
					float
					worldX2 = toWorldX( screenX ),
					worldY2 = toWorldY( screenY ),
					dx = (worldX-worldX2)*zoom,
					dy = (worldY-worldY2)*zoom;
					offsetX += dx;
					offsetY += dy;
				}
			}
			
			//ツールバー上であるかを判定する
			if(!mouseLeft&&!mouseRight&&!mouseMiddle){
				//ツールバー外
				inToolbar=false;
				//ツールバー領域判定
				if(mouseX>=0&&mouseX<600&&mouseY>=0&&mouseY<96){
					// Toolbar strip is y 0..96 across the full width; while following, the STOP
					// box below it also counts, so clicks there never reach the world tools.
					inToolbar=true;
				}
				//ストップボタン判定
				if(camera.body!=null&&!mouseLeft&&!mouseRight&&!mouseMiddle&&mouseX>=500&&mouseX<540&&mouseY>=96&&mouseY<116){
					inToolbar=true;
				}
			}
			//物理ワールドを取得
			bodies=world.getBodies();
			for(int i=0;i<bodies.length;i++){
				Body bodyi;
				(bodyi=bodies[i]).contactIndex = i;
				bodyi.updateShape();
				bodyi.pinned=false;
				bodyi.jointedBodies.clear();
				bodyi.joints.clear();
			}
			joints=world.getConstraints();
			for(Joint joint:joints){
				if(joint.type==JointType.JOINT_DRAG) continue;
				joint.bodyA.linkTo(joint.bodyB);
				joint.bodyA.joints.add(joint);
				if(joint.bodyB.contactIndex==-1) {
					//自由端
					joint.bodyA.pinned = true;
				} else {
					joint.bodyB.joints.add(joint);
					if(joint.bodyA.contactIndex==-1) {
						//自由端
						joint.bodyB.pinned = true;
					} else {
						//接続
						if(!joint.bodyA.jointedBodies.contains(joint.bodyB)) {
							joint.bodyA.jointedBodies.add(joint.bodyB);
						}
						if(!joint.bodyB.jointedBodies.contains(joint.bodyA)) {
							joint.bodyB.jointedBodies.add(joint.bodyA);
						}
					}
				}
			}
		}
		// Both branches end here, so the scene and any open dialog are drawn every frame.
		render();
	}
	//マウスボタン押下中の処理
	private void dragTool(){
		// Called every frame the left button alone is held outside the toolbar; each case
		// continues the gesture started in pressTool.
		switch( selectedTool ){
		case POLYGON:
			// While keyStates[4] is held, no points are added.
			if(!keyStates[4]){
				// The slot at count always holds the live cursor point as a candidate vertex;
				// count below 500 keeps the write in range.
				PolygonBuilder pb=polygonBuilder;
				//マウスカーソルの位置を仮の頂点とする
				if(pb.count>0&&pb.count<500){
					pb.points[pb.count]=new Vec2(
						pb.world,
						pb.world.toWorldX(pb.world.mouseX),
						pb.world.toWorldY(pb.world.mouseY)
					);
					//次の頂点の登録判定をする
					float d;
					// The candidate is kept only if it is over 2.5 pixels and over 0.025 world
					// units from the last vertex: at zoom 100 a 0.03 gap (3 pixels) is kept, at
					// zoom 50 a 0.04 gap (2 pixels) is not.
					if((d=pb.points[pb.count-1].minus(pb.points[pb.count]).length())*pb.world.zoom > 2.5f&&d>0.025f)pb.count++;
				}
			}
			break;
		case DRAG:
			if( dragHandle != null ){
				// The drag joint's r2 follows the cursor's world point every frame.
				dragHandle.r2.set( toWorldX( mouseX ), toWorldY( mouseY ) );
			}
			break;
		case MOVE:
			if( selectedBody != null ){
				float
				dx = toWorldX( mouseX ) - toWorldX( lastMouseX ),
				dy = toWorldY( mouseY ) - toWorldY( lastMouseY );
				// The body moves by the world distance the pointer moved since the last frame,
				// independent of zoom.
				selectedBody.position.x += dx;
				selectedBody.position.y += dy;
				// For a pinned body, the free end's local anchor is moved too; since that end is a
				// static circle at the origin, its local anchor is a world point and the joint
				// moves with the body instead of pulling it back.
				if( selectedBody.pinned ){
					//空間に固定された関節のアンカーも動かす
					for( Joint joint : (ArrayList<Joint>)selectedBody.joints ){
						if( joint.bodyA.contactIndex != -1 && joint.bodyB.contactIndex != -1 ) continue;
						if( joint.bodyA == selectedBody ){
							joint.localAnchorB.x += dx;
							joint.localAnchorB.y += dy;
						} else if( joint.bodyB == selectedBody ){
							joint.localAnchorA.x += dx;
							joint.localAnchorA.y += dy;
						}
					}
				}
			}
			break;
		case ROTATE:
			if( selectedBody != null ){
				// With exactly one joint the body turns about that joint: the pointer angle is
				// measured from the joint point on this body's side (r1 for bodyA, r2 for bodyB).
				if( selectedBody.joints.size() == 1 ){
					//関節がひとつなら関節を中心に回転する
					Joint joint = (Joint)selectedBody.joints.get(0);
					Vec2 old;
					if(selectedBody==joint.bodyA){
						// The anchor's world position is taken before rotating so the drift it
						// gains can be measured and cancelled.
						old=selectedBody.renderer.transform(joint.localAnchorA).plus(selectedBody.position);
						//keyStates[4]押下中は15度刻み
						if(keyStates[4]){
							// Snapping truncates degrees toward zero and rounds down to a multiple
							// of 15: 52.7 becomes 52 then 45, and -52.7 becomes -45.
							selectedBody.setRotation((float)Math.toRadians(
								(int)Math.toDegrees(
									rotationOffset+atan2(toWorldY(mouseY)-joint.r1.y,toWorldX(mouseX)-joint.r1.x)
								)/15*15
							));
						}else{
							selectedBody.setRotation(rotationOffset+atan2(toWorldY(mouseY)-joint.r1.y,toWorldX(mouseX)-joint.r1.x));
						}
						selectedBody.updateRotation();
						//アンカーのズレを修正する
						old=old.minus(selectedBody.renderer.transform(joint.localAnchorA).plus(selectedBody.position));
						// Moving the body by the anchor's drift puts the anchor back where it was;
						// the second updateRotation applies the moved position.
						selectedBody.position.addLocal(old);
						selectedBody.updateRotation();
					}else if(selectedBody==joint.bodyB){
						old=selectedBody.renderer.transform(joint.localAnchorB).plus(selectedBody.position);
						if(keyStates[4]){
							selectedBody.setRotation((float)Math.toRadians(
								(int)Math.toDegrees(
									rotationOffset+atan2(toWorldY(mouseY)-joint.r2.y,toWorldX(mouseX)-joint.r2.x)
								)/15*15
							));
						}else{
							selectedBody.setRotation(rotationOffset+atan2(toWorldY(mouseY)-joint.r2.y,toWorldX(mouseX)-joint.r2.x));
						}
						//アンカーのズレを修正する
						selectedBody.updateRotation();
						old=old.minus(selectedBody.renderer.transform(joint.localAnchorB).plus(selectedBody.position));
						selectedBody.position.addLocal(old);
						selectedBody.updateRotation();
					}
				}else{
					// With no joint or several joints the body turns about its own position.
					if(keyStates[4]){
						selectedBody.setRotation((float)Math.toRadians(
							(int)Math.toDegrees(
								rotationOffset+atan2(toWorldY(mouseY)-selectedBody.position.y,toWorldX(mouseX)-selectedBody.position.x)
							)/15*15
						));
					}else{
						selectedBody.setRotation(rotationOffset+atan2(toWorldY(mouseY)-selectedBody.position.y,toWorldX(mouseX)-selectedBody.position.x));
					}
				}
			}
			break;
		case CLONE:
			if( selectedBody != null ){
				float
				dx = toWorldX( mouseX ) - toWorldX( lastMouseX ),
				dy = toWorldY( mouseY ) - toWorldY( lastMouseY );
				selectedBody.position.x += dx;
				selectedBody.position.y += dy;
			}
			break;
		case RESTITUTION:
			if(selectedBody!=null){
				// Moving right or up raises the value by 0.01 per pixel and moving left or down
				// lowers it, bounded to 0..1.5: 30 pixels right and 20 down adds 0.1.
				selectedBody.restitution=clampUnit(selectedBody.restitution+(mouseX-lastMouseX)*0.01f+(lastMouseY-mouseY)*0.01f,0,1.5f);
			}
			break;
		case FRICTION:
			if(selectedBody!=null){
				selectedBody.friction=clampUnit(selectedBody.friction+(mouseX-lastMouseX)*0.01f+(lastMouseY-mouseY)*0.01f,0,1.5f);
			}
			break;
		default: break;
		}
	}
	//マウスボタン押下時の処理
	private void pressTool(){
		// The press point is stored in world units so the release and preview code stay correct if
		// the camera pans or zooms during the drag.
		pressWorldX=toWorldX(mouseX);
		pressWorldY=toWorldY(mouseY);
		
		// Every case acts on the last entry of this array, the same body hover() highlights.
		Body[]bodies = world.bodiesAt( toWorldX( mouseX ), toWorldY( mouseY ) );
		switch( selectedTool ){
		case POLYGON:
			{PolygonBuilder pb;
				(pb=polygonBuilder).count=0;
				
				//最初の頂点を登録する
				pb.points[pb.count]=new Vec2(
					pb.world,
					pb.world.toWorldX(pb.world.mouseX),
					pb.world.toWorldY(pb.world.mouseY)
				);
				// A new polygon starts from scratch at every press, with the press point as its
				// first vertex.
				pb.count++;
			}
			break;
		case DRAG:
			// The previous handle is broken first, so this tool keeps only one drag joint alive;
			// static bodies get no handle.
			if( dragHandle != null ){
				dragHandle.broken = true;
			}
			//静的図形はドラッグしない
			if( bodies.length > 0 && !bodies[ bodies.length-1 ].isStatic ){
				dragHandle = new DragJoint(
					this,
					bodies[ bodies.length-1 ],
					toWorldX( mouseX ),
					toWorldY( mouseY )
				);
				world.addConstraint( dragHandle );
			}
			break;
		case MOVE:
			if( bodies.length > 0 ){
				selectedBody = bodies[ bodies.length-1 ];
				selectedBody.isKinematic = true;
			}
			break;
		case ROTATE:
			if( bodies.length > 0 ){
				selectedBody = bodies[bodies.length - 1];
				selectedBody.isKinematic = true;
				if( selectedBody.joints.size() == 1 ){
					Joint joint = (Joint)selectedBody.joints.get( 0 );
					if( selectedBody == joint.bodyA ){
						// Storing angle minus pointer angle lets dragTool set rotationOffset plus
						// the new pointer angle, so the body keeps its angle until the pointer
						// moves.
						rotationOffset = selectedBody.angle - atan2(
							toWorldY( mouseY ) - joint.r1.y,
							toWorldX( mouseX ) - joint.r1.x
						);
					} else if( selectedBody == joint.bodyB ){
						rotationOffset = selectedBody.angle - atan2(
							toWorldY( mouseY ) - joint.r2.y,
							toWorldX( mouseX ) - joint.r2.x
						);
					}
				}else{
					rotationOffset = selectedBody.angle - atan2(
						toWorldY( mouseY ) - selectedBody.position.y,
						toWorldX( mouseX ) - selectedBody.position.x
					);
				}
			}
			break;
		case FIXATE:
			//静的/動的を切り替える
			if( bodies.length > 0 ){
				Body body = bodies[ bodies.length-1 ];
				boolean makeStatic = !bodies[ bodies.length-1 ].isStatic;
				// Going static zeroes mass, inertia and their inverses; going dynamic recomputes
				// them through setDensity from the stored density.
				if( body.isStatic != makeStatic ){
					if( makeStatic ){
						body.isStatic = true;
						body.inverseInertia = 0;
						body.mass = 0;
						body.inverseMass = 0;
						body.inertia = 0;
					} else {
						body.isStatic = false;
						body.setDensity( body.density );
					}
				}
			}
			break;
		case COLLIDE:
			if( bodies.length > 0 ){
				bodies[ bodies.length-1 ].collidable = !bodies[ bodies.length-1 ].collidable;
			}
			break;
		case ERASE:
			{
				// Joints are tested only from the body with the higher contactIndex, the rule
				// render draws them by, so each is seen once; a free end's -1 index always passes.
				// A joint whose midpoint lies within 0.04 world units (4 pixels at zoom 100) of
				// the pointer is broken instead of any body.
				Body target = null;
				boolean jointHit = false;
				for( Body body : bodies ){
					for( Joint joint : (ArrayList<Joint>)body.joints ){
						if( body == joint.bodyA ){
							if( body.contactIndex > joint.bodyB.contactIndex ){
								Vec2 center;
								(center = joint.r1.plus( joint.r2 )).scaleLocal( 0.5f );
								if( center.minus( new Vec2( this, toWorldX( mouseX ), toWorldY( mouseY ) ) ).length() <= 0.04f ){
									hoverJoint = joint;
								}
								if( hoverJoint != null ){
									jointHit = true;
									hoverJoint.broken = true;
								}
							}
						} else if( body == joint.bodyB && body.contactIndex > joint.bodyA.contactIndex ){
							Vec2 center;
							(center = joint.r1.plus( joint.r2 )).scaleLocal( 0.5f );
							if( center.minus( new Vec2( this, toWorldX( mouseX ), toWorldY( mouseY ) ) ).length() <= 0.04f ){
								hoverJoint = joint;
							}
							if( hoverJoint != null ){
								jointHit = true;
								hoverJoint.broken = true;
							}
						}
					}
					// Once a joint has been hit no body is erased and scanning stops.
					if( jointHit ){
						hoverBody = null;
						break;
					}
					if( world.containsPoint( toWorldX( mouseX ), toWorldY( mouseY ), body ) ){
						target = body;
					}
				}
				// Without a joint hit, the last body under the pointer that containsPoint accepts
				// is removed.
				if( target != null && !jointHit ){
					target.removed = true;
				}
			}
			break;
		case CLONE:
			if( bodies.length > 0 ){
				// The copy, not the original, is dragged: it is kinematic and non-colliding until
				// release so it can pass through the original and other bodies.
				selectedBody = bodies[ bodies.length-1 ].copy();
				selectedBody.isKinematic = true;
				//移動中は衝突させない
				savedCollidable = selectedBody.collidable;
				selectedBody.collidable = false;
				world.addBody( selectedBody );
			}
			break;
		case CAMERA:
			if( bodies.length > 0 ){
				camera.body = bodies[ bodies.length-1 ];
			}
			break;
		case RESTITUTION:
			if( bodies.length > 0 ){
				selectedBody = bodies[bodies.length - 1];
				selectedBody.isKinematic = true;
			}
			break;
		case FRICTION:
			if( bodies.length > 0 ){
				selectedBody = bodies[bodies.length - 1];
				selectedBody.isKinematic = true;
			}
			break;
		default:
			break;
		}
	}
	//マウスカーソル下の図形・関節を取得する
	private void hover(){
		// Runs only while the left button is up; clearing selectedBody here is what ends MOVE,
		// ROTATE and similar gestures after a release.
		selectedBody = null;
		switch( selectedTool ){
		case MOVE:
		case ROTATE:
		case FIXATE:
		case COLLIDE:
		case CLONE:
		case CAMERA:
		case RESTITUTION:
		case FRICTION:
			{
				Body[] hits;
				// Body tools highlight the last body under the pointer, matching pressTool's
				// choice.
				if( (hits = world.bodiesAt( toWorldX( mouseX ), toWorldY( mouseY ) )).length > 0 ){
					hoverBody = hits[ hits.length-1 ];
				}
			}
			break;
		case ERASE:
			// Unlike pressTool's ERASE this scans every body; it stops at the first joint within
			// 0.04 of the pointer and clears hoverBody, so a joint's highlight wins over a body's.
			for( Body body : bodies ){
				boolean jointHit = false;
				for( Joint joint : (ArrayList<Joint>)body.joints ){
					if( body == joint.bodyA ){
						if( body.contactIndex > joint.bodyB.contactIndex ){
							Vec2 center;
							(center = joint.r1.plus( joint.r2 )).scaleLocal( 0.5f );
							if( center.minus( new Vec2( this, toWorldX( mouseX ), toWorldY( mouseY ) ) ).length() <= 0.04f ){
								hoverJoint = joint;
								jointHit = true;
							}
						}
					} else if( body == joint.bodyB && body.contactIndex > joint.bodyA.contactIndex ){
						Vec2 center;
						(center = joint.r1.plus( joint.r2 )).scaleLocal( 0.5f );
						if( center.minus( new Vec2( this, toWorldX( mouseX ), toWorldY( mouseY ) ) ).length() <= 0.04f ){
							hoverJoint = joint;
							jointHit = true;
						}
					}
				}
				if( jointHit ){
					hoverBody = null;
					return;
				}
				if( world.containsPoint( toWorldX( mouseX ), toWorldY( mouseY ), body ) ){
					hoverBody = body;
				}
			}
			break;
		default:
			break;
		}
	}
	//ツールバーのボタンの処理
	private void runAction(Tool tool){
		// Tools without a case of their own fall to default and become selectedTool; the others
		// are one-shot actions that leave the tool unchanged.
		switch(tool){
		case GRAVITY:
			if(gravityButton.state){
				// Positive y points down the screen, so gravity of 9.80665 pulls bodies downward.
				world.gravity.set(0,9.80665f);
				return;
			}
			world.gravity.setZero();
			return;
		case SAVE:
			// Saves the raw serialize text without compression, together with whether the world
			// came from a download.
			snapshotFromDownload=fromDownload;
			snapshot=serialize();
			return;
		case LOAD:
			// LOAD calls parseWorld directly, without the restore-on-error handling loadWorld
			// adds.
			fromDownload=snapshotFromDownload;
			parseWorld(snapshot);
			return;
		case UPLOAD:
			// The buttons are updated once here so their state is current when the dialog branch
			// first runs.
			dialogOpen=true;
			uploadMode=true;
			uploadButton.update();
			cancelButton.update();
			messageLabel.setBounds(120,160,300,40);
			messageLabel.setText("アップロードしますか？");
			add(messageLabel);
			return;
		case DOWNLOAD:
			dialogOpen=true;
			downloadMode=true;
			prevButton.update();
			nextButton.update();
			closeButton.update();
			for(int i=0;i<20;i++){
				fileButtons[i].update();
			}
			messageLabel.setBounds(120,110,300,20);
			messageLabel.setText("誰かが作ったデータをダウンロードできます");
			try{
				// Reads up to 100 lines, one encoded world each; fileCount is only reset after the
				// stream opens, so a failed open leaves the previous list in place.
				BufferedReader reader=new BufferedReader(new InputStreamReader(new URL(getCodeBase()+"upload/data.dat").openStream()));
				fileCount=0;
				String line;
				while((line=reader.readLine())!=null&&fileCount<100){
					fileEntries[fileCount++]=line;
				}
				reader.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			add(messageLabel);
			return;
		case DATA:
			dialogOpen=true;
			textMode=true;
			// Clearing the text area means Load without a prior Save or paste fails the null or
			// checksum test.
			dataArea.setText(null);
			messageLabel.setBounds(120,126,300,20);
			messageLabel.setText("テキスト形式でのデータの読み書きができます");
			saveButton.update();
			loadButton.update();
			closeButton.update();
			add(dataArea);
			add(messageLabel);
			return;
		case TIME:
			paused=!paused;
			return;
		case ZOOMIN:
			zoomIn(260,250);
			return;
		case ZOOMOUT:
			zoomOut(260,250);
			return;
		case ZOOMDEFAULT:
			{
				// Resets zoom to 100 while keeping the world point under screen (260,250) fixed,
				// the same offset correction as zoomIn and zoomOut.
				float
				worldX = toWorldX( 260f ),
				worldY = toWorldY( 250f );
				zoom = 100;
				float
				worldX2 = toWorldX( 260f ),
				worldY2 = toWorldY( 250f ),
				dx = (worldX-worldX2)*zoom,
				dy = (worldY-worldY2)*zoom;
				offsetX += dx;
				offsetY += dy;
			}
			return;
		case RESET:
			resetWorld();
			return;
		default:
			selectedTool=tool;
			return;
		}
	}
	//world初期化
	private void resetWorld(){
		// The new world is bounded to -256..256 in both axes and the camera is reset so world
		// origin appears at screen (260,250).
		world=new World(this, new AABB(this, -256, -256, 256, 256));
		
		//地面
		BoxBody bodyi;
		// The static ground box sits at y 1.5, screen y 400 at zoom 100, tinted (128,128,255), the
		// same tint parseWorld gives static bodies from pre-1.2 data.
		world.addBody(bodyi = new BoxBody(
			this, 
			0.0f, 1.5f, 
			8.0f, 1.0f, 
			0.0f, 
			true
		));
		bodyi.red = 128;
		bodyi.green = 128;
		bodyi.blue = 255;
		gravityButton.state=true;
		world.timeStep = 0.02f;
		// With offset (-260,-250), toScreenX(0) = 0*100 + 260, so the world origin appears at
		// (260,250).
		zoom=100;offsetX=-260;offsetY=-250;
		
		fromDownload=false;
		polygonBuilder.count=0;
	}
	private String compress(String raw){
		try{
			// The text is gzipped with the platform charset and the bytes encoded with a random
			// seed and checksum; an IOException yields an empty string.
			ByteArrayOutputStream dest=new ByteArrayOutputStream();
			GZIPOutputStream out=new GZIPOutputStream(dest);
			out.write(raw.getBytes());
			out.close();
			return encodeChecked(dest.toByteArray());
		}catch(IOException e){
			e.printStackTrace();
			return "";
		}
	}
	private String inflate(String s, boolean verify){
		try{
			byte[] bytes;
			// A null from decodeChecked, a short string or a failed checksum, becomes an empty
			// result, which loadWorld treats as failure.
			if((bytes=decodeChecked(s,verify))==null) return "";
			ByteArrayInputStream bytesIn=new ByteArrayInputStream(bytes);
			
			byte[]buffer = new byte[64];
			int length=0;
			GZIPInputStream in=new GZIPInputStream(bytesIn);
			byte b1b;
			
			// Bytes are read one by one into a buffer that doubles whenever it fills: 64, then
			// 128, then 256.
			while((b1b=(byte)in.read())!=-1){
				buffer[length++]=b1b;
				if(length >= buffer.length)buffer=Arrays.copyOf(buffer, buffer.length<<1);
			}
			in.close();
			return new String(buffer);
		}catch(IOException e){
			// A gzip error after seeded decoding means the text may be in the unseeded format, so
			// it is retried that way.
			return inflateLegacy(s);
		}
	}
	private String inflateLegacy(String s){
		try{
			//乱数による変換のない旧形式
			byte[] bytes;
			// decodeRaw always checks the checksum, even when inflate was called with the check
			// off.
			if((bytes = decodeRaw(s)) == null) return "";
			ByteArrayInputStream bytesIn=new ByteArrayInputStream(bytes);
			
			byte[] buffer=new byte[64];
			int length=0;
			GZIPInputStream in=new GZIPInputStream(bytesIn);
			byte b1;
			
			while((b1=(byte)in.read())!=-1){
				buffer[length++]=b1;
				if(length >= buffer.length )buffer=Arrays.copyOf(buffer, buffer.length<<1);
			}
			in.close();
			return new String(buffer);
		}catch(IOException e){
			e.printStackTrace();
			return "";
		}
	}
	private static String encodeChecked(byte[]bytes){
		StringBuffer buffer=new StringBuffer();
		
		//バイト列をビット列に展開する
		int[]bits=new int[(bytes.length<<3)+7];
		int bs=0;
		// Each byte is laid out as eight bits, most significant first; the seven spare zero bits
		// pad the last 6-bit group.
		for(int i=0;i<bytes.length;i++){
			int b=bytes[i];
			for(int j=7;j>=0;j--){
				bits[ j+bs ]= b&1;
				b>>>=1;
			}
			bs+=8;
		}
		int length;
		// One character per started 6-bit group plus three seed characters: 2 bytes give 16 bits,
		// (16+6-4)/6 = 3 groups, and 6 characters before the checksum.
		int[]encodeBits=new int[length=(bs+6-bs%6)/6+3];
		int p=0;
		
		//先頭3文字は乱数の種
		encodeBits[0]=(int)(RenderApplet.nextRandom()*64);
		// The first three characters carry 6 random bits each, together an 18-bit seed for the
		// masking generator.
		encodeBits[1]=(int)(RenderApplet.nextRandom()*64);
		encodeBits[2]=(int)(RenderApplet.nextRandom()*64);
		for(int i=3;i<length;i++){
			encodeBits[i]=(bits[p++]<<5)+(bits[p++]<<4)+(bits[p++]<<3)+(bits[p++]<<2)+(bits[p++]<<1)+bits[p++];
		}
		int seed;
		// The four xorshift state words all come from the seed, so a decoder that reads the three
		// seed characters can replay the same sequence.
		int sx=seed=(encodeBits[0]<<12)+(encodeBits[1]<<6)+encodeBits[2];
		int sy=seed<<16|seed>>>16;
		int sz=sx+sy;
		int sw=sy^sz;
		
		//xorshiftの乱数を加算して文字にする
		for(int i=0;i<length;i++){
			int t=sy^sy<<11;
			sy=sz;
			sz=sw;
			sw=sx;
			sx=sx^sx>>19^t^t>>8;
			// The generator advances on every character, seed ones included, but only data
			// characters get sx added modulo 64 before being mapped through ALPHABET.
			buffer.append(ALPHABET[(encodeBits[i] + (i<3? 0:sx))&0x3f]);
		}
		//チェックサム
		int sum=0;
		// Each character code is weighted by ((i*5) & 63) + 1: weight 1 at i 0, 6 at i 1 and 2 at
		// i 13; the three checksum characters take bits 2..7, 1..6 and 0..5 of the sum.
		for(int i=0;i<length;i++){
			sum+=buffer.charAt(i)*(((i*5)&0x3f)+1);
		}
		buffer.append(ALPHABET[sum>>2&0x3f]);
		buffer.append(ALPHABET[sum>>1&0x3f]);
		buffer.append(ALPHABET[sum&0x3f]);
		return buffer.toString();
	}
	private static byte[]decodeChecked(String str, boolean verify){
		int length;
		// Six or fewer characters cannot hold seed and checksum, so null is returned.
		if((length = str.length()) <= 6)return null;
		
		int sum=0;
		// With verify off, every character, including any trailing ones, is decoded as data.
		if( verify ){
			for( int i=0; i <length - 3; i++ ){
				sum += str.charAt( i ) * ( ( ( i * 5 ) & 63 ) + 1 );
			}
			if( str.charAt( length-1 ) != ALPHABET[  sum & 63 ] ) return null;
			if( str.charAt( length-2 ) != ALPHABET[( sum >> 1 ) & 63 ] ) return null;
			if( str.charAt( length-3 ) != ALPHABET[( sum >> 2 ) & 63 ] ) return null;
			//末尾のチェックサム3文字を除く
			length -= 3;
		}
		
		int[]rawBits=new int[length * 6],
		bits=new int[(length - 3) * 6];
		// Characters missing from ALPHABET keep index 0.
		for(int i=0; i<length; i++){
			char ch = str.charAt( i );
			for(int j = 0; j < 64; j++){
				if( ch == ALPHABET[j] ){
					rawBits[ i ] = j;
					break;
				}
			}
		}
		int seed;
		// The generator is rebuilt from the three seed characters and advanced exactly as
		// encodeChecked advanced it.
		int sx=seed=(rawBits[0]<<12)+(rawBits[1]<<6)+rawBits[2];
		int sy=seed<<16|seed>>>16;
		int sz=sx+sy;
		int sw=sy^sz;
		int p=0;
		for(int i=0;i<length;i++){
			int t=sy^sy<<11;
			sy=sz;
			sz=sw;
			sw=sx;
			sx=sx^sx>>19^t^t>>8;
			
			if( i >= 3 ){
				//乱数を引いて1文字6ビットに分割する
				int value=rawBits[i]-sx;
				// Subtracting sx and keeping the low six bits undoes the modulo-64 addition even
				// when the difference is negative.
				for( int k=5; k>=0; k-- ){
					bits[ k+p ] = value & 1;
					value >>>= 1;
				}
				p+=6;
			}
		}
		int q = 0;
		// Leftover padding bits are dropped: 3 data characters give 18 bits and 2 bytes.
		byte[]outBytes=new byte[p / 8];
		for(int i=0; i<p / 8; i++){
			outBytes[i]=(byte)(
				(bits[q++]<<7)+(bits[q++]<<6)+(bits[q++]<<5)+(bits[q++]<<4)+
				(bits[q++]<<3)+(bits[q++]<<2)+(bits[q++]<<1)+bits[q++]
			);
		}
		return outBytes;
	}
	private static byte[]decodeRaw(String str){
		int length;
		// The unseeded format has no seed characters or masking; every character before the three
		// checksum characters carries 6 data bits.
		if((length = str.length()) <= 3)return null;
		
		int sum = 0;
		for( int i=0; i <length - 3; i++ ){
			sum += str.charAt( i ) * ( ( ( i * 5 ) & 63 ) + 1 );
		}
		if( str.charAt( length-1 ) != ALPHABET[  sum & 63 ] ) return null;
		if( str.charAt( length-2 ) != ALPHABET[( sum >> 1 ) & 63 ] ) return null;
		if( str.charAt( length-3 ) != ALPHABET[( sum >> 2 ) & 63 ] ) return null;
		//末尾のチェックサム3文字を除く
		length -= 3;
		
		int[]rawBits=new int[length * 6],
		bits=new int[length * 6];
		for(int i=0; i<length; i++){
			char ch = str.charAt( i );
			for(int j = 0; j < 64; j++){
				if( ch == ALPHABET[j] ){
					rawBits[ i ] = j;
					break;
				}
			}
		}
		int p=0;
		for(int i=0;i<length;i++){
			//1文字6ビットに分割する
			int value=rawBits[i];
			for( int k=5; k>=0; k-- ){
				bits[ k+p ] = value & 1;
				value >>>= 1;
			}
			p+=6;
		}
		int q = 0;
		byte[]outBytes=new byte[p / 8];
		for(int i=0; i<p / 8; i++){
			outBytes[i]=(byte)(
				(bits[q++]<<7)+(bits[q++]<<6)+(bits[q++]<<5)+(bits[q++]<<4)+
				(bits[q++]<<3)+(bits[q++]<<2)+(bits[q++]<<1)+bits[q++]
			);
		}
		return outBytes;
	}
	//ワールドをテキスト形式に書き出す
	private String serialize(){
		// Writes a settings block, then one block per body, then one per joint, each closed by
		// "e"; the settings of a fresh world read "s*vr,1.2*of,-260,-250*sc,100*gr,true*e*".
		StringBuffer code=new StringBuffer();
		int chunkIndex = 0;
		
		code.append("s*");
		code.append("vr,1.2*");
		code.append("of,"+formatNumber(offsetX)+","+formatNumber(offsetY)+"*");
		code.append("sc,"+formatNumber(zoom)+"*");
		code.append("gr,"+gravityButton.state+"*");
		code.append("e*");
		
		for(Body body:bodies){
			// groupIndex is set to the body's position in this pass so joint "bo" entries can
			// refer to bodies by the order parseWorld rebuilds them in.
			body.groupIndex=chunkIndex++;
			// Only circles and polygons write a type marker and their shape data; the shared
			// fields follow for every body.
			switch(body.shapeType){
			case BODY_CIRCLE:
				CircleBody circle=(CircleBody) body;
				code.append("c*");
				code.append("ra,"+formatNumber(circle.radius)+"*");
				break;
			case BODY_POLYGON:
				Polygon poly=(Polygon)body;
				code.append("p*");
				code.append("ve");
				for(Vec2 lv:poly.localVertices){
					code.append(","+formatNumber(lv.x)+","+formatNumber(lv.y));
				}
				code.append("*");
				break;
			default:
				break;
			}
			code.append("po,"+formatNumber(body.position.x)+","+formatNumber(body.position.y)+"*");
			code.append("st,"+body.isStatic+"*");
			code.append("de,"+formatNumber(body.density)+"*");
			code.append("ro,"+formatNumber(body.angle)+"*");
			code.append("fr,"+formatNumber(body.friction)+"*");
			code.append("re,"+formatNumber(body.restitution)+"*");
			code.append("cr,"+formatNumber(body.red)+"*");
			code.append("cg,"+formatNumber(body.green)+"*");
			code.append("cb,"+formatNumber(body.blue)+"*");
			code.append("co,"+body.collidable+"*");
			code.append("e*");
		}
		// Drag joints and other types write only the closing "e*", an empty block parseWorld
		// skips; parseWorld reads a "bo" index of -1 as an end fixed in space.
		for(Joint j1:this.joints){
			if(j1.type==JointType.JOINT_REVOLUTE){
				RevoluteJoint joint=(RevoluteJoint)j1;
				code.append("h*");
				code.append("bo,"+joint.bodyA.groupIndex+","+joint.bodyB.groupIndex+"*");
				code.append("an,"+formatNumber(joint.localAnchorA.x)+","+formatNumber(joint.localAnchorA.y)+","+formatNumber(joint.localAnchorB.x)+","+formatNumber(joint.localAnchorB.y)+"*");
				code.append("mo,"+joint.enableMotor+"*");
				code.append("to,"+formatNumber(joint.maxMotorImpulse)+"*");
				code.append("sp,"+formatNumber(joint.motorSpeed)+"*");
			}
			if(j1.type==JointType.JOINT_FIXATE){
				FixateJoint joint=(FixateJoint)j1;
				code.append("f*");
				code.append("bo,"+joint.bodyA.groupIndex+","+joint.bodyB.groupIndex+"*");
				code.append("an,"+formatNumber(joint.localAnchorA.x)+","+formatNumber(joint.localAnchorA.y)+","+formatNumber(joint.localAnchorB.x)+","+formatNumber(joint.localAnchorB.y)+"*");
			}
			code.append("e*");
		}
		return code.toString();
	}
	private boolean loadWorld(String raw, boolean verify){
		// Null input and text that inflates to nothing both return false before the current world
		// is touched.
		if(raw==null) return false;
		String inflatedData=inflate(raw.replaceAll("\n|\r|\t| ",""), verify);
		if(inflatedData.isEmpty()) return false;
		// parseWorld replaces world and camera values as soon as it starts, so they are saved here
		// and put back if parsing throws midway.
		World previousWorld=world;
		float previousZoom=zoom,previousOffsetX=offsetX,previousOffsetY=offsetY;
		boolean previousGravity=gravityButton.state,previousFromDownload=fromDownload;
		try{
			return parseWorld( inflatedData );
		}catch(RuntimeException e){
			//不正なデータの場合は元のワールドに戻す
			e.printStackTrace();
			// A missing "po" field, a short field list or a malformed number all surface as
			// RuntimeExceptions and end here.
			world=previousWorld;
			zoom=previousZoom;
			offsetX=previousOffsetX;
			offsetY=previousOffsetY;
			gravityButton.state=previousGravity;
			fromDownload=previousFromDownload;
			return false;
		}
	}
	//テキスト形式からワールドを読み込む
	//s:設定 c:円 p:多角形 h:リボルトジョイント f:フィクスジョイント e:終端
	private boolean parseWorld(String text){
		// A fresh world and default camera replace the current ones before any token is read;
		// gravity is set only if a "gr" field appears.
		String cs=text.replaceAll("\n|\r|\t| ","");
		world=new World(this, new AABB(this, -256, -256, 256, 256));
		
		world.timeStep=0.02f;
		zoom=100;offsetX=-260;offsetY=-250;
		
		// Splitting on '*' gives one token per field; each block scans tokens after its marker
		// until "e", matching fields by their two-letter prefix.
		String[]v=cs.split("\\*");
		
		// Bodies are collected in file order so joint indices match the groupIndex values
		// serialize wrote.
		ArrayList<Body>bodies=new ArrayList<>();
		
		String[]v1;
		
		//version
		float version = 1.0f;
		
		// Data without a "vr" field is read as version 1.0, which turns on both the colour and the
		// friction conversions below.
		for(int i=0;i<v.length;i++){
			if(v[i].equals("s")){
				while(true){
					if(v[++i].equals("e")) break;
					if(v[i].startsWith("vr")){
						version = Float.parseFloat( v[i].split("\\,")[1] );
					}
					//offsetから
					if(v[i].startsWith("of")){
						v1=v[i].split("\\,");
						offsetX=Float.parseFloat(v1[1]);
						offsetY=Float.parseFloat(v1[2]);
					}
					//scaleから
					if(v[i].startsWith("sc")){
						zoom=Float.parseFloat(
							v[i].split("\\,")[1]
						);
					}
					//gravityから
					if(v[i].startsWith("gr")){
						v1=v[i].split("\\,");
						gravityButton.state=Boolean.parseBoolean(v1[1]);
						if(gravityButton.state){
							world.gravity.set(0,9.80665f);
						}else{
							world.gravity.setZero();
						}
					}
				}
			}
			if(v[i].equals("c")){
				Vec2 p=null;
				boolean st=false;
				boolean collidable=true;
				float radius=0,density=0,angle=0,friction=0,restitution=0;
				int red=255, green=255, blue=255;
				
				while(true){
					if(v[++i].equals("e")) break;
					if(v[i].startsWith("po")){
						p=new Vec2(
							this,
							Float.parseFloat(
								(v1=v[i].split("\\,"))[1]
							),
							Float.parseFloat(
								v1[2]
							)
						);
					}
					if(v[i].startsWith("st")){
						st=Boolean.parseBoolean(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("ra")){
						radius=Float.parseFloat(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("de")){
						density=Float.parseFloat(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("ro")){
						angle=Float.parseFloat(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("fr")){
						friction=Float.parseFloat(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("re")){
						restitution=Float.parseFloat(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("co")){
						collidable=Boolean.parseBoolean(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("cr")){
						red=Integer.parseInt(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("cg")){
						green=Integer.parseInt(
							(v1=v[i].split("\\,"))[1]
						);
					}
					if(v[i].startsWith("cb")){
						blue=Integer.parseInt(
							(v1=v[i].split("\\,"))[1]
						);
					}
				}
				
				CircleBody bod=new CircleBody(this, 
					p.x, p.y,
					radius,
					angle,
					st
				);
				
				// Before version 1.2 colours were not saved, so static bodies get (128,128,255)
				// and dynamic ones white.
				if( version < 1.2f ){
					if(st){
						bod.red = 128;
						bod.green = 128;
						bod.blue = 255;
					} else {
						bod.red = 255;
						bod.green = 255;
						bod.blue = 255;
					}
				} else {
					bod.red = red;
					bod.green = green;
					bod.blue = blue;
				}
				
				bod.setDensity(density);
				// Before version 1.1 friction and restitution are squared on load: a stored 0.5
				// becomes 0.25.
				if( version < 1.1f ){
					bod.friction = friction*friction;
					bod.restitution = restitution*restitution;
				} else {
					bod.friction = friction;
					bod.restitution = restitution;
				}
				bod.collidable = collidable;
				world.addBody( bod );
				bodies.add(bod);
			}
			if(v[i].equals("p")){
				Vec2 p=null;
				float[] vx=null;
				float[] vy=null;
				boolean st=false;
				boolean collidable=true;
				float density=0,angle=0,friction=0,restitution=0;
				int red = 255, green = 255, blue = 255;
				
				while(true){
					if(v[++i].equals("e"))break;
					if(v[i].startsWith("po")){
						p=new Vec2(
							this,
							Float.parseFloat((v1=v[i].split("\\,"))[1]),
							Float.parseFloat((v1[2]))
						);
					}
					if(v[i].startsWith("ve")){
						// Vertex coordinates come in x,y pairs after the "ve" tag:
						// "ve,0,0,1,0,0,1" splits into 7 parts and gives (7-1)/2 = 3 vertices.
						vx=new float[((v1=v[i].split("\\,")).length-1)/2];
						vy=new float[(v1.length-1)/2];
						int ii=0,jj=0;
						while(ii<v1.length-1){
							vx[jj]=Float.parseFloat(v1[ii+1]);
							vy[jj]=Float.parseFloat(v1[ii+2]);
							ii+=2;
							jj++;
						}
					}
					if(v[i].startsWith("st")){
						st = Boolean.parseBoolean((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("de")){
						density=Float.parseFloat((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("ro")){
						angle=Float.parseFloat((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("fr")){
						friction=Float.parseFloat((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("re")){
						restitution=Float.parseFloat((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("co")){
						collidable=Boolean.parseBoolean((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("cr")){
						red=Integer.parseInt((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("cg")){
						green=Integer.parseInt((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("cb")){
						blue=Integer.parseInt((v1=v[i].split("\\,"))[1]);
					}
				}
				
				Polygon bod = new Polygon(
					this,
					vx,
					vy,
					st
				);
				// The position object is used as parsed; a polygon without "po" keeps a null
				// position.
				bod.position=p;
				bod.setRotation(angle);
				bod.setDensity(density);
				
				if( version < 1.2f ){
					if(st){
						bod.red = 128;
						bod.green = 128;
						bod.blue = 255;
					} else {
						bod.red = 255;
						bod.green = 255;
						bod.blue = 255;
					}
				} else {
					bod.red = red;
					bod.green = green;
					bod.blue = blue;
				}
				if( version < 1.1f ){
					bod.friction = friction*friction;
					bod.restitution = restitution*restitution;
				} else {
					bod.friction = friction;
					bod.restitution = restitution;
				}
				bod.collidable = collidable;
				world.addBody( bod );
				bodies.add( bod );
			}
			if(v[i].equals("h")){
				Vec2 anchorA = null;
				Vec2 anchorB = null;
				boolean mo=false;
				float torque=0;
				float speed=0;
				int iBodyA = 0;
				int iBodyB = 0;
				
				while(true){
					if(v[++i].equals("e")) break;
					if(v[i].startsWith("bo")){
						iBodyA=Integer.parseInt((v1=v[i].split("\\,"))[1]);
						iBodyB=Integer.parseInt(v1[2]);
					}
					if(v[i].startsWith("an")){
						v1 = v[i].split( "\\," );
						anchorA = new Vec2( this, Float.parseFloat( v1[1] ), Float.parseFloat( v1[2] ) );
						anchorB = new Vec2( this, Float.parseFloat( v1[3] ), Float.parseFloat( v1[4] ) );
					}
					if(v[i].startsWith("mo")){
						mo=Boolean.parseBoolean((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("to")){
						torque=Float.parseFloat((v1=v[i].split("\\,"))[1]);
					}
					if(v[i].startsWith("sp")){
						speed=Float.parseFloat((v1=v[i].split("\\,"))[1]);
					}
				}
				
				//-1は空間に固定された端
				Body bodA;
				// Index -1 stands for a static circle at the origin that is never added to the
				// world, the same free end SCREW and MOTOR create.
				if( iBodyA == -1 ){
					bodA = new CircleBody( this, 0.0f, 0.0f, 1.0f, 0.0f, true );
				} else {
					bodA = bodies.get( iBodyA );
				}
				Body bodB;
				if( iBodyB == -1 ){
					bodB = new CircleBody( this, 0.0f, 0.0f, 1.0f, 0.0f, true );
				} else {
					bodB = bodies.get( iBodyB );
				}
				
				RevoluteJoint joint=new RevoluteJoint(
					this,
					bodA,
					bodB,
					0.0f,
					0.0f,
					0.0f,
					0.0f
				);
				// The constructor's zero offsets are overwritten with the saved local anchors.
				joint.localAnchorA=anchorA;
				joint.localAnchorB=anchorB;
				joint.enableMotor=mo;
				joint.maxMotorImpulse=torque;
				joint.motorSpeed=speed;
				world.addConstraint(joint);
			}
			if( v[i].equals("f") ){
				Vec2 anchorA = null;
				Vec2 anchorB = null;
				int iBodyA = 0;
				int iBodyB = 0;
				while(true){
					if( v[++i].equals("e") ) break;
					if( v[i].startsWith("bo") ){
						v1 = v[i].split( "\\," );
						iBodyA = Integer.parseInt( v1[1] );
						iBodyB = Integer.parseInt( v1[2] );
					}
					if( v[i].startsWith("an") ){
						v1 = v[i].split( "\\," );
						anchorA= new Vec2(
							this,
							Float.parseFloat( v1[1] ),
							Float.parseFloat( v1[2] )
						);
						anchorB= new Vec2(
							this,
							Float.parseFloat( v1[3] ),
							Float.parseFloat( v1[4] )
						);
					}
				}
				// Fixate joints have no -1 case, so both indices must name loaded bodies.
				Body bodA = bodies.get( iBodyA );
				Body bodB = bodies.get( iBodyB );
				FixateJoint joint = new FixateJoint(
					this,
					bodA,
					bodB,
					0.0f, 
					0.0f, 
					0.0f, 
					0.0f
				);
				joint.localAnchorA = anchorA;
				joint.localAnchorB = anchorB;
				world.addConstraint(joint);
			}
		}
		
		return true;
	}
	private String formatNumber (float n){ return numberFormat.format(n); }
	/**
	 * Shrinks zoom by 2% (floor 1) and shifts the offset so the world point under
	 * (screenX,screenY) stays put.
	 */
	private void zoomOut(int screenX,int screenY){
		float
		worldX = toWorldX( screenX ),
		worldY = toWorldY( screenY );
		
		zoom *= 0.98f;
		if(zoom<1) zoom=1;
		
		float
		worldX2 = toWorldX( screenX ),
		worldY2 = toWorldY( screenY ),
		dx = (worldX-worldX2)*zoom,
		dy = (worldY-worldY2)*zoom;
		offsetX += dx;
		offsetY += dy;
	}
	/**
	 * At zoom 100 and offset 0, screen x 100 is world 1; after zooming to 102 it would be 0.98039,
	 * so offsetX gains (1-0.98039)*102 = 2 and (100+2)/102 is world 1 again.
	 */
	private void zoomIn(int screenX,int screenY){
		float
		worldX = toWorldX( screenX ),
		worldY = toWorldY( screenY );
		
		zoom *= 1.02f;
		if(zoom>500) zoom=500;
		
		float
		worldX2 = toWorldX( screenX ),
		worldY2 = toWorldY( screenY ),
		dx = (worldX-worldX2)*zoom,
		dy = (worldY-worldY2)*zoom;
		offsetX += dx;
		offsetY += dy;
	}
	//ギフト包装法で凸包を求める
	private Vec2[]convexHull(Vec2[]points,int pointCount){
		// The hull starts from the point with the smallest y, leftmost on ties, which lies on the
		// hull.
		Vec2 hull[] = new Vec2[pointCount];
		int h2 = 0;
		int k = -1;
		for(int i=0;i<pointCount;i++){
			if(k==-1)k=i;
			else if(points[k].y>points[i].y)k=i;
			else if(points[k].y==points[i].y&&points[k].x>points[i].x)k=i;
		}
		hull[0]=points[k];
		h2++;
		int first=k;
		Vec2 v=new Vec2(this,1.0f,0.0f), best=null;
		while(true){
			int end=-1;
			float maxd = Float.NEGATIVE_INFINITY;
			// From the current point, the next hull point is the one whose unit direction is
			// closest to the previous edge direction; strict > keeps the first such point found in
			// scan order.
			for(int j=0;j<pointCount;j++){
				if(j!=k){
					Vec2 temp;
					( temp = points[j].minus(points[k]) ).normalize();
					float d;
					if((d=v.dot(temp))>maxd){
						end=j;
						maxd=d;
						best=temp;
					}
				}
			}
			v=best;
			// Wrapping ends when the chosen point is the starting one again.
			if(first==end) break;
			// A write past pointCount throws, is printed and ends the loop, leaving the hull found
			// so far.
			try{
				hull[h2]=points[end];
				k=end;
				h2++;
				continue;
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
		Vec2[] realHull=new Vec2[h2];
		System.arraycopy( hull, 0, realHull, 0, h2 );
		return realHull;
	}
	/**
	 * Same gift wrapping with every scan reversed, so ties between collinear or repeated points go
	 * to the later index.
	 */
	private Vec2[]convexHullReversed(Vec2[]points,int pointCount){
		Vec2 hull[] = new Vec2[pointCount];
		int h2 = 0;
		int k = -1;
		for(int i=pointCount-1;i>=0;i--){
			if(k==-1)k=i;
			else if(points[k].y>points[i].y)k=i;
			else if(points[k].y==points[i].y&&points[k].x>points[i].x)k=i;
		}
		hull[0]=points[k];
		h2++;
		int first=k;
		Vec2 v=new Vec2(this,1.0f,0.0f), best=null;
		while(true){
			int end=-1;
			float maxd = Float.NEGATIVE_INFINITY;
			for(int j=pointCount-1;j>=0;j--){
				if(j!=k){
					Vec2 temp;
					( temp = points[j].minus(points[k]) ).normalize();
					float d;
					if((d=v.dot(temp))>maxd){
						end=j;
						maxd=d;
						best=temp;
					}
				}
			}
			v=best;
			if(first==end) break;
			try{
				hull[h2]=points[end];
				k=end;
				h2++;
				continue;
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
		Vec2[] realHull=new Vec2[h2];
		System.arraycopy( hull, 0, realHull, 0, h2 );
		return realHull;
	}
	//両方向から求めた凸包のうち頂点数の少ないほうを返す
	static Vec2[]buildHull(KRCR applet,Vec2[]points,int pointCount){
		// Fewer than three points cannot form an area, so null is returned.
		if(pointCount<=2)return null;
		Vec2[]hull=applet.convexHull(points,pointCount);
		Vec2[]hullReversed=applet.convexHullReversed(points,pointCount);
		if(hull.length<=hullReversed.length)return hull;
		return hullReversed;
	}
	/**
	 * Inverse of toScreenX: at zoom 100 and offsetX -260, screen x 360 maps to world (360-260)/100
	 * = 1.
	 */
	final float toWorldX( float screenX ){
		return ( screenX + offsetX ) / zoom;
	}
	final float toWorldY( float screenY ){
		return ( screenY + offsetY ) / zoom;
	}
	/**
	 * At zoom 100 and offsetX -260, world x 1 maps back to screen 100+260 = 360.
	 */
	private float toScreenX( float worldX ){
		return worldX*zoom-offsetX;
	}
	private float toScreenY( float worldY ){
		return worldY*zoom-offsetY;
	}
	/**
	 * Draw order is background, bodies and joints in world space, tool previews, camera frame,
	 * toolbar, checkboxes, then any dialog on top.
	 */
	private void render(){
		//背景
		setColor(0,0,0);
		fillRect(0,0,600,420);
		setColor(32,32,32);
		// The world bounds rectangle is clipped to the screen: the left and top edges are floored
		// at 0, the right and bottom capped at 600 and 420.
		int subVal = (int)(clampNonNegative(toScreenX(world.bounds.minX),0));
		int subValY = (int)(clampNonNegative(toScreenY(world.bounds.minY),0));
		fillRect(
			subVal,
			subValY,
			(int)(minFloat(toScreenX(world.bounds.maxX),600))-subVal,
			(int)(minFloat(toScreenY(world.bounds.maxY),420))-subValY
		);
		
		//(物体)描画
		pushTransform();
		// Translating by the negative offset lets body drawing use plain world*zoom coordinates.
		translate(-offsetX,-offsetY);
		
		// Bodies wholly left of 0, above the toolbar edge at 96, right of 540 or below 420 are
		// skipped, but the joint loop after the cull still runs for them.
		for(Body shape:bodies){
			//画面外なら描画しない
			if( !( shape.bounds.maxX*zoom-offsetX < 0 ) //左
			&& !( shape.bounds.maxY*zoom-offsetY < 96 )  //上
			&& !( shape.bounds.minX*zoom-offsetX > 540 ) //右
			&& !( shape.bounds.minY*zoom-offsetY > 420 ) //下
			){
				pushTransform();
				switch( shape.shapeType ){
				case BODY_CIRCLE:
					{
						translate(shape.position.x*zoom,shape.position.y*zoom);
						CircleBody circle=(CircleBody)shape;
						setColorArgb(shape.red,shape.green,shape.blue,128);
						if(!shape.collidable){
							setColorArgb(shape.red>>1,shape.green>>1,shape.blue>>1,128);
						}
						// Hover raises only the alpha to 0xc0, keeping the colour.
						if( hoverBody == shape ) color = color & 0xffffff | 0xc0000000;
						float angle = shape.angle;
						float sin = (float)Math.sin( angle );
						float cos = (float)Math.cos( angle );
						//回転対応する
						transform.multiply(cos,-sin,0,sin,cos,0);
						// The fill is half transparent; the outline and the radius line, which
						// shows the body's angle, are drawn opaque.
						fillCircle( 0, 0, circle.radius*zoom );
						//境界線
						color |= 0xff000000;
						drawCircleOutline(0,0,circle.radius*zoom);
						drawLine(
							0,0,
							(int)(circle.radius*zoom), 0
						);
					}
					break;
				case BODY_POLYGON:
					{
						Polygon polygon = (Polygon)shape;
						// Polygon vertices are already in world space, so scaling by zoom is
						// enough under the translated transform.
						float[]xs=new float[polygon.vertexCount],ys=new float[polygon.vertexCount];
						for(int i=0;i<polygon.vertexCount;i++){
							xs[i]=polygon.worldVertices[i].x*zoom;
							ys[i]=polygon.worldVertices[i].y*zoom;
						}
						int
						red=shape.red,
						green= shape.green,
						blue= shape.blue,
						fa=128;
						if(!shape.collidable){
							red>>=1;green>>=1;blue>>=1;
						}
						// Alpha 192 on hover against the normal 128; non-colliding bodies also
						// draw at half brightness.
						if( hoverBody == shape ) fa=192;
						setColorArgb(red,green,blue,fa);
						
						float[][]points=new float[xs.length][2];
						for(int i=0;i<points.length;i++){
							points[i][0]=xs[i];
							points[i][1]=ys[i];
						}
						fillPolygon(points);
						color |= 0xff000000;
						drawPolyline(xs,ys,true);
					}
					break;
				default:
					break;
				}
				popTransform();
			}
			//関節は番号の大きいほうの図形と一緒に描画する
			for(Joint j1:(ArrayList<Joint>)shape.joints){
				if(shape == j1.bodyA){
					if(shape.contactIndex > j1.bodyB.contactIndex) drawJoint(j1);
				} else if( shape == j1.bodyB && shape.contactIndex > j1.bodyA.contactIndex ){
					drawJoint(j1);
				}
			}
		}
		// Drag joints are left out of the per-body joint lists by the rebuild loop, so they are
		// drawn here instead.
		for(Joint j2:joints){
			if(j2.type == JointType.JOINT_DRAG ){
				drawJoint(j2);
			}
		}
		popTransform();
		
		//UI
		font.scale=1;
		
		// Previews appear only while the left button is held in the world; they are drawn in
		// screen coordinates after the transform is popped.
		if(!inToolbar && mouseLeft){
			switch( selectedTool ){
			case BOX:
				{
					float
					cx=(toScreenX(pressWorldX)+mouseX)/2,
					cy=(toScreenY(pressWorldY)+mouseY)/2,
					fw=absFloat(toScreenX(pressWorldX)-mouseX),
					fh=absFloat(toScreenY(pressWorldY)-mouseY);
					// The colour uses the same size thresholds as the release code, so red means
					// releasing now creates nothing.
					if(fw/zoom>0.05f&&fh/zoom>0.05f){
						setColor( 255, 255, 255 );
					}else{
						//小さすぎる場合は赤
						setColor( 255, 64, 64 );
					}
					int
					h=(int)fh,
					w=(int)fw,
					y=(int)(cy-fh/2),
					x=(int)(cx-fw/2);
					
					// The outline is four 1-pixel fills: top, bottom, then the two sides between
					// them.
					fillRect(x,y,w+1,1);
					fillRect(x,y+h,w+1,1);
					fillRect(x,y+1,1,h-1);
					fillRect(x+w,y+1,1,h-1);
				}
				break;
			case CIRCLE:
				{
					float
					_x=toScreenX(pressWorldX),
					_y=toScreenY(pressWorldY);
					float sr=(float)Math.sqrt(
						(mouseX-_x)*(mouseX-_x)+
						(mouseY-_y)*(mouseY-_y)
					);
					float angle=atan2(mouseY-_y,mouseX-_x);
					
					// At zoom 100 a radius of 2.5 pixels or less draws red.
					if(sr/zoom>0.025f)setColor( 255, 255, 255 );
					//小さすぎる場合は赤
					else setColor( 255, 64, 64 );
					
					drawCircleOutline(
						_x,_y,
						sr
					);
					drawLine2(
						_x,
						_y,
						_x+(float)Math.cos(angle)*sr,
						_y+(float)Math.sin(angle)*sr
					);
				}
				break;
			case POLYGON:
				{
					// One extra slot holds the cursor so the open preview line runs to the
					// pointer.
					float[] xs = new float[polygonBuilder.count+1],
					ys = new float[polygonBuilder.count+1];
					for(int i=0; i < polygonBuilder.count; i++ ){
						xs[i]=toScreenX( polygonBuilder.points[i].x );
						ys[i]=toScreenY( polygonBuilder.points[i].y );
					}
					
					xs[polygonBuilder.count]=mouseX;
					ys[polygonBuilder.count]=mouseY;
					
					setColor( 255, 255, 255 );
					drawPolyline( xs, ys, false );
				}
				break;
			case CUT:
				setColor( 255, 255, 255 );
				drawLine2( toScreenX(pressWorldX), toScreenY(pressWorldY), mouseX, mouseY );
				break;
			case RESTITUTION:
				if( selectedBody != null ){
					font.setColors(0xffffffff,0xff000000);
					font.drawStringCenteredX("Bounce:" + formatNumber(selectedBody.restitution), mouseX, mouseY-20);
				}
				break;
			case FRICTION:
				if( selectedBody != null ){
					font.setColors(0xffffffff,0xff000000);
					font.drawStringCenteredX("Friction:" + formatNumber(selectedBody.friction), mouseX, mouseY-20);
				}
				break;
			default: break;
			}
		}
		
		//カメラ追従中の枠
		if(camera.body!=null){
			setColor(192,192,255);
			
			// A 4-pixel frame surrounds the area below the toolbar while a body is followed.
			fillRect(0,96,4,324);
			fillRect(536,96,4,324);
			
			fillRect(0,96,540,4);
			fillRect(0,416,540,4);
			
			//stop
			if(stopButtonState==0){setColor(255,128,128);}
			font.setColors(0xffffffff,0xff000000);
			// The STOP box matches the hit area updateFrame tests; it keeps the frame colour
			// unless stopButtonState is 0.
			fillRect(500,96,40,20);
			font.drawString("STOP",504,100);
		}
		
		//ツールバー
		setColor(96,96,96);
		fillRect(0,0,600,96);
		
		// Random mode greys and disables the six arrows and draws the letters dark; otherwise the
		// arrows keep their channel tints.
		if(randomButton.state){
			redUpButton.red=64;
			redUpButton.green=64;
			redUpButton.blue=64;
			redDownButton.red=64;
			redDownButton.green=64;
			redDownButton.blue=64;
			greenUpButton.red=64;
			greenUpButton.green=64;
			greenUpButton.blue=64;
			greenDownButton.red=64;
			greenDownButton.green=64;
			greenDownButton.blue=64;
			blueUpButton.red=64;
			blueUpButton.green=64;
			blueUpButton.blue=64;
			blueDownButton.red=64;
			blueDownButton.green=64;
			blueDownButton.blue=64;
			
			redUpButton.enabled=false;
			redDownButton.enabled=false;
			greenUpButton.enabled=false;
			greenDownButton.enabled=false;
			blueUpButton.enabled=false;
			blueDownButton.enabled=false;
			
			font.setColors(0xff404040,0xff000000);
		}else{
			redUpButton.red=255;
			redUpButton.green=96;
			redUpButton.blue=96;
			redDownButton.red=255;
			redDownButton.green=96;
			redDownButton.blue=96;
			greenUpButton.red=96;
			greenUpButton.green=255;
			greenUpButton.blue=96;
			greenDownButton.red=96;
			greenDownButton.green=255;
			greenDownButton.blue=96;
			blueUpButton.red=96;
			blueUpButton.green=96;
			blueUpButton.blue=255;
			blueDownButton.red=96;
			blueDownButton.green=96;
			blueDownButton.blue=255;
			
			redUpButton.enabled=true;
			redDownButton.enabled=true;
			greenUpButton.enabled=true;
			greenDownButton.enabled=true;
			blueUpButton.enabled=true;
			blueDownButton.enabled=true;
			
			// The letters show the chosen colour with each channel capped at 255: red 256, green
			// 224 and blue 0 give 0xffffe000.
			font.setColors(0xff000000
			|minInt(red,255)<<16
			|minInt(green,255)<<8
			|minInt(blue,255),
				0xff000000);
		}
		
		font.drawStringCentered("R",315,8);
		
		font.drawStringCentered("G",315,24);
		
		font.drawStringCentered("B",315,40);
		
		// Checkboxes are drawn after the toolbar background so they appear on top of it.
		renderDrawables();
		
		// The dialog is drawn after everything else so its dimming covers the toolbar and world.
		if(dialogOpen)renderDialog();
		
		font.setColors(0,0x60ffffff);
		
		font.drawString("(C) 2011 sample",2,406);
	}
	/**
	 * A 192-alpha black layer dims the whole screen, then only the open mode's buttons are drawn.
	 */
	private void renderDialog(){
		//背景を暗くする
		setColorArgb(0,0,0,192);
		fillRect(0,0,600,420);
		
		font.setColors(0xffffffff,0xff000000);
		
		if( uploadMode ){
			//ボタン
			uploadButton.draw();
			cancelButton.draw();
		}
		if(textMode){
			saveButton.draw();
			loadButton.draw();
			closeButton.draw();
		}
		if(downloadMode){
			prevButton.draw();
			nextButton.draw();
			closeButton.draw();
			
			//データのない番号は赤で表示
			int index=pageIndex*20;
			for(int i=0;i<20;i++){
				if(index++>=fileCount){
					font.setColors(0xffff6060,0xff000000);
				}
				fileButtons[i].draw();
			}
		}
	}
	/**
	 * Revolute and fixate joints are drawn when either anchor, padded by 0.04, falls inside the
	 * visible area, with a disc of radius 0.04*zoom at their midpoint, the same 0.04 radius ERASE
	 * picks joints with.
	 */
	private void drawJoint( Joint joint ){
		switch( joint.type ){
		case JOINT_REVOLUTE:
			//どちらかのアンカーが画面内なら描画する
			if( !((joint.r1.x+0.04f)*zoom-offsetX<0) && !((joint.r1.y+0.04f)*zoom-offsetY<96)
				&& !((joint.r1.x-0.04f)*zoom-offsetX>540) && !((joint.r1.y-0.04f)*zoom-offsetY>420)
				|| !((joint.r2.x+0.04f)*zoom-offsetX<0) && !((joint.r2.y+0.04f)*zoom-offsetY<96)
				&& !((joint.r2.x-0.04f)*zoom-offsetX>540) && !((joint.r2.y-0.04f)*zoom-offsetY>420) ){
				RevoluteJoint revoluteJoint = (RevoluteJoint)joint;
				setColor( 0, 0, 0 );
				drawLine2(
					revoluteJoint.r1.x*zoom,
					revoluteJoint.r1.y*zoom, 
					revoluteJoint.r2.x*zoom, 
					revoluteJoint.r2.y*zoom 
				);
				//モータ付きは赤系、それ以外は灰色
				if( revoluteJoint.enableMotor ){
					if( hoverJoint == joint ){
						setColor( 255, 192, 192 );
					} else {
						setColor( 255, 128, 128 );
					}
				} else {
					if( hoverJoint == joint ){
						setColor( 255, 255, 255 );
					} else {
						setColor( 192, 192, 192 );
					}
				}
				// Motor joints are drawn reddish and plain revolute joints grey, each lighter when
				// hovered.
				fillCircle( 
					(revoluteJoint.r1.x+revoluteJoint.r2.x)*0.5f*zoom,
					(revoluteJoint.r1.y+revoluteJoint.r2.y)*0.5f*zoom,
					0.04f*zoom
				);
				setColor( 0, 0, 0 );
				drawCircleOutline( 
					(revoluteJoint.r1.x+revoluteJoint.r2.x)*0.5f*zoom,
					(revoluteJoint.r1.y+revoluteJoint.r2.y)*0.5f*zoom,
					0.04f*zoom
				);
			}
			break;
		case JOINT_FIXATE:
			if( !((joint.r1.x+0.04f)*zoom-offsetX<0) && !((joint.r1.y+0.04f)*zoom-offsetY<96)
				&& !((joint.r1.x-0.04f)*zoom-offsetX>540) && !((joint.r1.y-0.04f)*zoom-offsetY>420)
				|| !((joint.r2.x+0.04f)*zoom-offsetX<0) && !((joint.r2.y+0.04f)*zoom-offsetY<96)
				&& !((joint.r2.x-0.04f)*zoom-offsetX>540) && !((joint.r2.y-0.04f)*zoom-offsetY>420) ){
				FixateJoint fixateJoint = (FixateJoint)joint;
				setColor( 0, 0, 0 );
				drawLine2(
					fixateJoint.r1.x*zoom,
					fixateJoint.r1.y*zoom, 
					fixateJoint.r2.x*zoom, 
					fixateJoint.r2.y*zoom 
				);
				if( hoverJoint == joint ){
					setColor( 192, 192, 255 );
				} else {
					setColor( 128, 128, 255 );
				}

				fillCircle( 
					(fixateJoint.r1.x+fixateJoint.r2.x)*0.5f*zoom,
					(fixateJoint.r1.y+fixateJoint.r2.y)*0.5f*zoom,
					0.04f*zoom
				);
				setColor( 0, 0, 0 );
				drawCircleOutline( 
					(fixateJoint.r1.x+fixateJoint.r2.x)*0.5f*zoom,
					(fixateJoint.r1.y+fixateJoint.r2.y)*0.5f*zoom,
					0.04f*zoom
				);
			}
			break;
		case JOINT_DRAG:
			// Drag joints are drawn without the visibility test, with 3-pixel dots that keep their
			// size at any zoom.
			DragJoint dragJoint = (DragJoint)joint;
			setColor( 255, 64, 64 );
			drawLine2( 
				dragJoint.r1.x*zoom, 
				dragJoint.r1.y*zoom, 
				dragJoint.r2.x*zoom, 
				dragJoint.r2.y*zoom 
			);
			fillCircle( dragJoint.r1.x*zoom, dragJoint.r1.y*zoom, 3f );
			fillCircle( dragJoint.r2.x*zoom, dragJoint.r2.y*zoom, 3f );
			return;
		default:
			break;
		}
	}
	private void drawLine2( float x1, float y1, float x2, float y2 ){
		//整数座標に丸めて描画する
		drawLine( (int)x1, (int)y1, (int)x2, (int)y2 );
	}
	private void drawCircleOutline(float cx,float cy,float radius){
		// The circle is approximated by 24 points 15 degrees apart; the modulo joins the last
		// point back to the first.
		float[][]circle_points=new float[24][2];
		for( int i=0; i<24; i++ ){
			circle_points[i][0] = cx + (float)Math.cos( i * 3.1415925f / 12.0f )*( radius );
			circle_points[i][1] = cy + (float)Math.sin( i * 3.1415925f / 12.0f )*( radius );
		}
		for(int i=0;i<24;i++){
			drawLine(
				circle_points[i][0],
				circle_points[i][1],
				circle_points[(i+1)%24][0],
				circle_points[(i+1)%24][1]
			);
		}
	}
	private void fillCircle(float cx,float cy,float radius){
		float[][]circle_points=new float[24][2];
		for( int i=0; i<24; i++ ){
			circle_points[i][0] = cx + (float)Math.cos( i * 3.1415925f / 12.0f )*( radius );
			circle_points[i][1] = cy + (float)Math.sin( i * 3.1415925f / 12.0f )*( radius );
		}
		fillPolygon(circle_points);
	}
	private void drawPolyline(float[]vertexX,float[]vertexY,boolean closeFlag){
		int length=vertexX.length;
		// With closeFlag the last vertex joins the first; without it a polygon preview of 3
		// vertices plus the cursor gets 3 segments.
		for(int i=0;i<(closeFlag? length:length-1);i++){
			drawLine(vertexX[i],vertexY[i],vertexX[(i+1)%length],vertexY[(i+1)%length]);
		}
	}
}
