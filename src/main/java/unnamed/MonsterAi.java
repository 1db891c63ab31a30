/*
 * Drives an enemy character against one player target. updateAi is called once per tick: it picks
 * the AI model, then either walks toward a chosen point, attacks, waits, or reacts to being hit.
 * setTarget queues a destination with an action and facing to apply on arrival, and
 * moveTowardTarget walks there one axis at a time before running that action. bounds holds the
 * roam rectangle as min x, min y, max x, max y, which clamps approach points and limits random
 * wandering. cooldownTicks is one counter shared by the patrol, recover and cooldown states.
 */
package unnamed;

/**
 * Monster behaviour is a state machine over the STATE_ values, advanced once per updateAi call.
 * info.aiModels[aiModelIndex] supplies all ranges and percent rolls.
 */
public final class MonsterAi extends PlayerCharacter {

   public EnemyInfo info;
   /**
    * Set when the chosen approach point lies behind the target; while it is set in STATE_IDLE, the
    * attack-range checks are skipped so the walk finishes.
    */
   private boolean wasAttacking= false;
   /**
    * True while walking to a random point; it blocks the range checks and keeps the current facing
    * instead of turning toward the target.
    */
   private boolean wandering = false;
   private int cooldownTicks= 0;
   /**
    * Only indices 0 and 2 clamp approach x; all four bound the random wander point.
    */
   public int[] bounds= new int[4];
   public boolean hasTarget= false;
   public boolean reported= false;
   public boolean removed= false;
   public boolean showHitEffect= true;
   private byte state;
   public int aiModelIndex= 0;
   /**
    * Destination x and y for moveTowardTarget.
    */
   public int[] target= new int[2];
   /**
    * Action applied on arrival; command 9 runs startSequence instead of setAction.
    */
   private int pendingCommand= 0;
   private int pendingArg= 0;
   private boolean useHighAttack= false;
   private boolean useLowAttack= false;
   /**
    * False while walking to target; set true on arrival, or at once when an attack chains into
    * another attack. updateAi then returns to patrol.
    */
   private boolean commandActive= false;
   /**
    * Picks the axis when both x and y differ: true steps x, false steps y. It is only re-rolled in
    * the attack-chaining branch of setTarget.
    */
   private boolean moveFirst= false;
   /**
    * Set when an attack animation ends. It skips the range checks until patrol picks its next
    * destination and clears it, so a fresh approach decision always comes between two attacks.
    */
   private boolean justRecovered= false;

   public static byte STATE_IDLE= 0;
   public static byte STATE_PATROL= 1;
   public static byte STATE_ATTACK= 2;
   public static byte STATE_FLEE= 3;
   public static byte STATE_HURT= 4;
   public static byte STATE_RECOVER= 5;
   public static byte STATE_PREPARE= 6;
   public static byte STATE_SPECIAL= 7;
   public static byte STATE_SPECIAL2= 8;
   public static byte STATE_COOLDOWN= 9;

   public MonsterAi() {
      this.kind= 4;
      this.info= new EnemyInfo();
      this.state= STATE_PATROL;
      this.baseMoveSpeed= 4;
   }

   /**
    * Returns the tryDodge result; a failed dodge moves to STATE_FLEE, where updateAi watches
    * actions 5 and 6 to choose the follow-up.
    */
   public final boolean tryDodgeHit( PlayerCharacter target ) {
      boolean subflag1= false;
      if( this.tryDodge(target)){
         subflag1= true;
      }else
         this.state= STATE_FLEE;
      return subflag1;
   }

   /**
    * Walking phase: once x and y both match, the monster faces pendingArg (0 is left) and starts
    * the queued command. When both axes differ, only one axis is stepped per call, giving an
    * L-shaped path. When one axis already matches, both steppers run but only the other one acts.
    * After arrival, and only when not walking (actions 1 and 2), an attack command restarts its
    * sequence and drops to action 0 once it finishes; any other command is applied after the
    * current animation ends.
    */
   public final void moveTowardTarget() {
      if( this.dead )return;
      if( this.commandActive ){
         if( this.action != 1 && this.action != 2 ){
            if( isAttackAction(this.pendingCommand) ){
               this.setFacing(this.pendingArg);
               this.facingLeft= this.pendingArg==0;
               this.startSequence();
               if( this.animationDone ){
                  this.setAction(0);
                  return;
               }
            }else if( this.animationDone ){
               this.setAction(this.pendingCommand);
               return;
            }
         }
      }else{
         if( this.anchorX==this.target[0] && this.anchorY==this.target[1] ){
            this.setFacing(this.pendingArg);
            this.facingLeft= this.pendingArg==0;
            if( this.pendingCommand==9 ){
               this.startSequence();
            }else{
               this.setAction(this.pendingCommand);
               this.pendingCommand= 0;
            }
            this.commandActive= true;
            return;
         }
         if( this.anchorX!=this.target[0] && this.anchorY!=this.target[1] ){
            if( this.moveFirst ){
               this.stepTowardTargetX();
               return;
            }
            this.stepTowardTargetY();
            return;
         }
         this.stepTowardTargetX();
         this.stepTowardTargetY();
      }
   }

   /**
    * An attack requested during an attack chains at once without walking, facing arg and with
    * moveFirst re-rolled. Any other request stores the destination and clears commandActive so
    * moveTowardTarget walks first.
    */
   public final void setTarget( int targetX, int targetY, int command, int arg  ) {
      if( PlayerCharacter.isAttackAction(this.action) && PlayerCharacter.isAttackAction(command) ) {
         this.startSequence();
         this.pendingCommand= command;
         this.commandActive= true;
         this.pendingArg= arg;
         this.setFacing(this.pendingArg);
         this.moveFirst=  GameUtils.randomInt(0,1) == 0;
         this.facingLeft= this.pendingArg==0;
      }else{
         this.pendingArg= arg;
         this.target[0]= targetX;
         this.target[1]= targetY;
         this.pendingCommand= command;
         this.commandActive= false;
      }
   }

   /**
    * arg is a tick count. Example: startCooldown(2) counts 2 to 1 and 1 to 0, and the third
    * updateAi returns to patrol and decides a move in that same call.
    */
   public final void startCooldown( int arg ) {
      this.state= STATE_COOLDOWN;
      this.cooldownTicks=arg; 
   }

   /**
    * Picks aiModelIndex 0 or 1 from aiSwitch. Type 1: x distance below the value. Type 2: target
    * kind2 equals the value. Type 3: the stat slot at that index still has a value or time above 0.
    * Other types keep the old mode. info.aiModels needs an entry for each mode used.
    */
   private void selectAiModel( PlayerCharacter target ) {
      int oldMode= this.aiModelIndex;
      if( this.info.aiSwitch[0]==1 ){
         this.aiModelIndex= Math.abs(target.anchorX-this.anchorX)<this.info.aiSwitch[1] ? 1:0;
      }else if( this.info.aiSwitch[0]==2 ){
         this.aiModelIndex= target.kind2==this.info.aiSwitch[1] ? 1:0;
      }else if( this.info.aiSwitch[0]==3 ){
         this.aiModelIndex= this.statSlots[this.info.aiSwitch[1]].value<=0 && this.statSlots[this.info.aiSwitch[1]].remaining<=0 ? 0:1;
      }
      if( oldMode!= this.aiModelIndex )GameUtils.logMessage(this.name+"AI\u53d8\u5316:"+oldMode+"->"+this.aiModelIndex);
   }

   /**
    * selectAiModel runs first so every aiModels lookup in this tick uses the model chosen for the
    * current distance or target. Being dead short-circuits everything into STATE_HURT.
    */
   public final void updateAi( PlayerCharacter target ) {

      if( this.dead ){
         this.state= STATE_HURT;
         return;
      }

      this.selectAiModel(target);        
      if( this.state==STATE_COOLDOWN ){
         if( cooldownTicks <= 0 ){
            this.state= STATE_PATROL;
         }else{
            this.cooldownTicks--;
         }
      }
      // Range checks run only when deciding or walking to an approach point. Range 2 is tested
      // after range 1, so if the target is inside both boxes the low attack wins. The state is set
      // to STATE_PREPARE before the branch chain below, so preparation starts in the same tick.
      if( (this.state==STATE_PATROL || this.state==STATE_IDLE) && !(this.state==STATE_IDLE&&wasAttacking) && !this.wandering && !this.justRecovered ){
         if( this.info.aiModels[this.aiModelIndex].attackRange1[0]!=0 && this.info.aiModels[this.aiModelIndex].attackRange1[1]!=0 ){
            // The box reaches attackRange1[0] forward in the facing direction and [1] above and
            // below, and the target counts as a 1x1 point. Example: at (100, 50) facing right with
            // {40, 10}, the box is x 100 to 140, y 40 to 60.
            if( GameUtils.rectsOverlap(target.anchorX, target.anchorY, 1, 1, this.anchorX+(!this.facingLeft? 0:-this.info.aiModels[this.aiModelIndex].attackRange1[0]), this.anchorY-this.info.aiModels[this.aiModelIndex].attackRange1[1], this.info.aiModels[this.aiModelIndex].attackRange1[0], this.info.aiModels[this.aiModelIndex].attackRange1[1]*2) ){
               this.useHighAttack= true;
               this.useLowAttack= false;
               this.state= STATE_PREPARE;
            }
         }
         if( this.info.aiModels[this.aiModelIndex].attackRange2[0]!=0 && this.info.aiModels[this.aiModelIndex].attackRange2[1]!=0 ){
            if( GameUtils.rectsOverlap(target.anchorX, target.anchorY, 1, 1, this.anchorX+(!this.facingLeft? 0:-this.info.aiModels[this.aiModelIndex].attackRange2[0]), this.anchorY-this.info.aiModels[this.aiModelIndex].attackRange2[1], this.info.aiModels[this.aiModelIndex].attackRange2[0], this.info.aiModels[this.aiModelIndex].attackRange2[1]*2) ){
               this.useHighAttack= false;
               this.useLowAttack= true;
               this.state= STATE_PREPARE;
            }
         }
         if( this.state != STATE_PREPARE ){
            this.useHighAttack= false;
            this.useLowAttack= false;
         }
      }

      if( this.state==STATE_PATROL ) {

         // cooldownTicks delays patrol decisions. After each choice it is reset to randomInt(3,
         // 8), and it counts down only in the else branch, on ticks spent in STATE_PATROL.
         if( cooldownTicks <= 0 ) {

            if( this.rollApproach(target) ) {

               this.wandering= false;
               // Example: target at x 200 facing left gives 190, in front of it. If bonusAttack is
               // non-zero, the x gap is under sightRange and the y gap is under bonusAttack, the
               // point becomes 220, behind it. With bounds[2] = 210 it is then clamped to 210.
               int iX= target.anchorX+(target.facingLeft? -10:10);
               this.wasAttacking=  false;
               if( this.info.aiModels[this.aiModelIndex].bonusAttack!=0 && Math.abs(target.anchorX-this.anchorX) < this.info.aiModels[this.aiModelIndex].sightRange && Math.abs(target.anchorY-this.anchorY) < this.info.aiModels[this.aiModelIndex].bonusAttack ){
                  this.wasAttacking=  true;
                  iX= target.anchorX+(target.facingLeft? 20:-20);
               }
               if( iX < this.bounds[0] ){
                  iX= this.bounds[0];
               }
               if( iX > this.bounds[2] ){
                  iX= this.bounds[2];
               }
               // The last argument faces left (0) when the target is left of the destination.
               this.setTarget(iX, target.anchorY, 0, target.anchorX<iX ? 0:1);
               this.state= STATE_IDLE;

            } else {

               this.wandering= true;
               this.setTarget(GameUtils.randomInt(this.bounds[0], this.bounds[2]), GameUtils.randomInt(this.bounds[1], this.bounds[3]), 0, target.anchorX<this.anchorX ? 0:1);
               this.state=STATE_IDLE;
            }
            this.justRecovered= false;
            this.cooldownTicks= GameUtils.randomInt(3, 8);
         }else
            this.cooldownTicks--;

      } else if( this.state==STATE_PREPARE ) {

         boolean rolled;
         // A successful normalAttackChance roll attacks on the next tick. A failed roll stands
         // idle for randomInt(1, 2) ticks in STATE_RECOVER with both attack flags cleared.
         if( rolled= GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].normalAttackChance) ){
            this.state= STATE_ATTACK;
         }else{
            this.state= STATE_RECOVER;
            this.setAction(0);
            this.cooldownTicks= GameUtils.randomInt(1, 2);
            this.useHighAttack= false;
            this.useLowAttack= false;
         }

      } else if( this.state==STATE_ATTACK ) {

         // A new attack is only chosen when no attack action is running, so an attack in progress
         // is not restarted each tick.
         if( !isAttackAction(this.action) ) {
            switch( this.kind2 ){
            case 10:
            case 11:
            case 12:
            case 13:
               {
                  // Example with skill1Chance 30 and skill3InnerChance 20: a roll of 25 picks
                  // action 16, 40 picks 18, and 70 runs startSequence. A roll of exactly 30 passes
                  // the first test, so it gets 16. With neither flag set, nothing is started here.
                  int iii= GameUtils.randomInt(0,100);
                  if( this.useHighAttack ) {
                     if( iii>=0&&iii<=this.info.aiModels[this.aiModelIndex].skill1Chance ) {
                        this.setAction(16);
                     }else if( iii>=this.info.aiModels[this.aiModelIndex].skill1Chance&&iii<=this.info.aiModels[this.aiModelIndex].skill1Chance+this.info.aiModels[this.aiModelIndex].skill3InnerChance ) {
                        this.setAction(18);
                     }else
                        this.startSequence();
                  } else if( this.useLowAttack ) {
                     if( iii>=0&&iii<=this.info.aiModels[this.aiModelIndex].skill2Chance ) {
                        this.setAction(17);
                     }else if( iii>=this.info.aiModels[this.aiModelIndex].skill2Chance&&iii<=this.info.aiModels[this.aiModelIndex].skill2Chance+this.info.aiModels[this.aiModelIndex].skill3OuterChance ) {
                        this.setAction(18);
                     }else
                        this.startSequence();
                  }
               }
               break;
            default:
               this.startSequence();
               break;
            }
         }
         // The attack flags stay set after this, so the next patrol decision in rollApproach uses
         // range1Steps or range2Steps for the attack just made.
         if( this.animationDone ) {
            this.justRecovered= true;
            this.state= STATE_PATROL;
         }

      } else if( this.state==STATE_RECOVER ) {

         if( this.cooldownTicks<=0 ) {
            this.state= STATE_PATROL;
         }else
            this.cooldownTicks--;

      } else if( this.state==STATE_IDLE ) {

         if( this.state==STATE_IDLE ){
            this.moveTowardTarget();
         }
         // commandActive is set by moveTowardTarget on arrival; the monster then stands with
         // action 0 and goes back to deciding.
         if( this.commandActive ){
            this.wasAttacking=  false;
            this.setAction(0);
            this.state= STATE_PATROL;
         }
         if( !this.wandering ){
            this.facingLeft= target.anchorX< this.anchorX;
         }

      }else if( this.state==STATE_FLEE ){

         // At frame 2 of action 5, a passed defendChance roll switches to STATE_SPECIAL; a failed
         // roll leaves the state as it is. When action 6 ends, counterChance chooses
         // STATE_SPECIAL2. Any other finished action returns to patrol.
         if( this.actionFrame==2 ) {
            if( this.action==5 ) {
               if( GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].defendChance) ) {
                  this.state= STATE_SPECIAL;
                  return;
               }
            }

         } else if( this.animationDone) {
            if( this.action==6 ) {
               if( GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].counterChance) ) {
                  this.state= STATE_SPECIAL2;
               }else {
                  this.state= STATE_PATROL;
                  this.setAction(0);
               }
            } else{
               this.state= STATE_PATROL;
               this.setAction(0);
            }
         }else
            return;

      }else if( this.state==STATE_SPECIAL ) {

         // Action 19, and action 20 below, is requested every tick until its animation ends;
         // patrol then resumes with action 0.
         this.setAction(19);
         if( this.animationDone) {
            this.state= STATE_PATROL;
            this.setAction(0);
         }

      }else if( this.state==STATE_SPECIAL2 ) {

         this.setAction(20);
         if( this.animationDone ){
            this.state= STATE_PATROL;
            this.setAction(0);
         }
      }
   }

   /**
    * Returns true, meaning approach the target rather than wander, with a percent chance picked by
    * situation. The high or low attack flag left over from the last attack picks range1Steps or
    * range2Steps. Otherwise the x distance picks innerRangeSteps when under sightRange and
    * outerRangeSteps when not.
    */
   private boolean rollApproach( PlayerCharacter target ) {
      if( this.useHighAttack ){
         boolean rolled;
         return rolled= GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].range1Steps);
      }else if( this.useLowAttack ){
         boolean rolled;
         return rolled= GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].range2Steps);
      }else if( Math.abs(target.anchorX-this.anchorX)<this.info.aiModels[this.aiModelIndex].sightRange ){
         boolean rolled;
         return rolled= GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].innerRangeSteps);
      }else{
         boolean rolled;
         return rolled= GameUtils.rollPercent(this.info.aiModels[this.aiModelIndex].outerRangeSteps);
      }
   }   

   /**
    * Only sets walk action 1 and facing (1 right, 0 left). Within getMoveSpeed() it snaps to the target
    * x and stops, so the last short step lands exactly.
    */
   private void stepTowardTargetX() {

      if( this.anchorX!=this.target[0] ) {

         this.setAction(1);
         if( this.target[0]>this.anchorX )
            this.setFacing(1);
         if( this.target[0]<this.anchorX )
            this.setFacing(0);
         // Example with speed 4: at x 98 heading for 100 the gap of 2 snaps to 100; a gap of
         // exactly 4 does not snap.
         if( Math.abs(this.anchorX-this.target[0])<this.getMoveSpeed() ) {
            this.anchorX= this.target[0];
            this.setAction(0);
         }
      }
   }

   /**
    * Same as the x stepper, with walk action 2 and facing 3 when the target y is larger or 2 when
    * it is smaller.
    */
   private void stepTowardTargetY() {
      if( this.anchorY!=this.target[1] ) {
         this.setAction(2);
         if( this.target[1]>this.anchorY )
            this.setFacing(3);
         if( this.target[1]<this.anchorY )
            this.setFacing(2);
         if( Math.abs(this.anchorY-this.target[1])<this.getMoveSpeed()) {
            this.anchorY= this.target[1];
            this.setAction(0);
         }
      }
   }
}
