/*
 * Describes a rectangular zone with a centre and an adjustable move point, and keeps a per-zone
 * list of nearby enemy players. Up to ten Sector entries are held sorted by distance, with a count
 * of entries for each of the eight directions. clearEnemyList must run before each fresh round of
 * addEnemyPlayer calls, since adds only accumulate.
 */
package Football;

public class Region{
    public int x,y,x2,y2;
    public int centerX,centerY; //center for soccers
    public int shiftX=0,shiftY=0; //shift for Target
    public int width,height;
    public int moveX=0,moveY=0;
    public int radiusX=-1,radiusY=-1;
    
    private Sector[] enemy; 
    private int[] sector;
    private int currEnemy=0; 
   /**
    * This constructor only sets the radii, leaving the bounds, centre and move point at 0.
    */
   public Region(int rx,int ry){
       radiusX=rx;
       radiusY=ry;
    
       enemy = new Sector[10];
       for (int i=0;i<enemy.length;i++) enemy[i]=new Sector();
       sector=new int[8];
   }
   
   public Region(int _x,int _y,int _width,int _height){
       x=_x;
       y=_y;
       width=_width;
       height=_height;
       x2=x+width;
       y2=y+height;
       centerX=x+width/2;
       centerY=y+height/2;
       moveX=centerX;
       moveY=centerY;
       
       enemy = new Sector[10];
       for (int i=0;i<enemy.length;i++) enemy[i]=new Sector();
       sector=new int[8];
   }
      
   
   
   public void addEnemyPlayer(SoccerPlayer  attacker,SoccerPlayer  player){
       // The next pooled Sector is filled and then sorted into place, and both of its directions
       // are tallied. Once ten entries exist, the count stays at 9, so each further add overwrites
       // the farthest slot.
       enemy[currEnemy].init(attacker,player);
       sector[enemy[currEnemy].dir]++;
       sector[enemy[currEnemy].dir2]++;
          if(currEnemy>0) {
          sortingEnemy();
       }
       if(currEnemy<enemy.length-1) currEnemy++;
       
       
   }
   
   private void sortingEnemy(){
       int i;
       // Insertion step: farther entries shift up one slot until a nearer or equal one is found,
       // so ties keep the earlier entry first. Distances 5 and 9 plus a new 7 give 5, 7, 9.
       Sector added=enemy[currEnemy];
       //insertion sort of the new entry by distance
       for (i=currEnemy-1;i>=0;i--) {
           if (added.distance<enemy[i].distance){
               enemy[i+1]=enemy[i];
               continue;
           }               
           break;
       }
       enemy[i+1]=added;
   }
   
  public  void clearEnemyList(){
       // Only the count and the tallies are reset; the pooled Sector objects are reused.
       currEnemy=0;
       for (int i=0;i<sector.length;i++) sector[i]=0;
   }
   
   public int getEnemyPlayers(){
       
       return currEnemy;
   }
   
   public int getEnemyDistance(int num){
       
       // Returns Integer.MAX_VALUE when the list is empty; num should be below getEnemyPlayers().
       if (currEnemy==0) return Integer.MAX_VALUE;
       return enemy[num].distance;
   }
   
       
       private int getNumPlayers(int sector){
           // A single ±8 wrap, so indices from -8 to 15 are accepted.
           if(sector<0) sector+=8;
             else if(sector>7) sector-=8;
               return this.sector[sector];
   
       }
       public int getEnemyPlayers(int sector){
           return getNumPlayers(sector);
       }       
     
       
       public void setMoveCoord(int x,int y){
           // Offsets accumulate on the move point, and shift is always the centre minus the move
           // point.
           moveX+=x;moveY+=y;
           shiftX=centerX-moveX;
           shiftY=centerY-moveY;
           
       }
   
   public boolean inArea(int dx,int dy){
        // The strict comparisons exclude points on the edges.
        if(dx>x && dx<x2 && dy>y && dy<y2) return true;
        
        return false;
    }
    
   
}
