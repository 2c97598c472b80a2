package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//-----------------------------------------------------------------------------
public final class GameLevel extends GameScreen
{
	public static boolean enabled = false;
	
    public static int levelCount;

	public int cameraTargetX = -40000, cameraTargetY = 0;
	
	public int blinkPhase = 0;
	private byte state3;

	private boolean loaded;
        		
	private int rightSoftActionSave;

	private int leftSoftActionSave;

	public SpriteSheet spriteSheet;
	public LevelMap tileMap;
	public int levelIndex;
	public int currentUnit;
    public Character player;
    // Object pools
    public Unit[] enemies;
    public Missile[] projectiles;
    public Unit[] effects;
    private GameObject[] actors2;
    
    public GameObject target;
    
	private boolean atTarget;
	private int[] pointsX;

	private int trailCount;
	private int effectType;

	private int[] markers;
	private int effectCount2;
		
	private int bgX;
	private int bgY;

	private Image backdropImage2;
		
	private boolean finished;
	private long startTime;

	private boolean dirty2;
	private long startTime2;

	private int attackTimer;
	private int messageTimer;
	private int cooldown2;
	private int cooldownA;
	private int cooldownB;
	private int pendingIcon;

	private byte speed;
	private byte direction;
	private short[] keyCodes;

	public int hoverIndex;
	private int fireCooldown;
	private int homeX;
	private int homeY;
	private boolean blocked;

    private int shakeX;
    private int backdropOffset;
    
    private GameObject grabbedObject;
    private int bonusTimer;
    private int ammoCount, hitTimer;
    public int gold; public int animFrame;
	
	public final void drawLines(Graphics g)
	{
        // Calculate drawing origin
		Viewport vp = tileMap.getLayer(levelIndex);
		int ox = vp.offsetX, oy = vp.offsetY;
		int tx = vp.posX >> 16, ty = vp.posY >> 16;
		
        g.setColor(0xff, 0xff, 0x20);
        for(int i = 0; i < trailCount; ++i)
        {
            g.drawLine(
                (pointsX[(i << 2) + 0] >> 16) - tx + ox, (pointsX[(i << 2) + 1] >> 16) - ty + oy, 
                (pointsX[(i << 2) + 2] >> 16) - tx + ox, (pointsX[(i << 2) + 3] >> 16) - ty + oy
            );
        }
        trailCount = 0;
    }

	public final void drawBackground(Graphics g)
	{
        SpriteSheet spr = canvas.sprites;

		// Calculate drawing origin
		Viewport vp = tileMap.getLayer(levelIndex);
		int ox = vp.posX, oy = vp.posY;
		int tx = ox >> 16, ty = oy >> 16;

		int w = canvas.getWidth(), h = canvas.getHeight();

		switch(effectType)
		{
            case 1:
                for(int i = 0; i < effectCount2; ++i)
                {
                    int x = markers[(i << 2) + 1] + (MathUtil.computeCos(markers[(i << 2) + 3]) << 2);
                    x = x >> 16;
                    
                    int y = markers[(i << 2) + 2] >> 16;
                    
                    // Wrap around the screen; the large offset keeps the sum positive before the modulo
                    x = (x + (w << 4) - tx) % w;
                    y = (y + (h << 4) - ty) % h;
                    
		            spr.drawFrame(g, markers[i << 2] == 1 ? 47 : 48, 0, x, y);
		        }
                break;
 
            case 3:
                tx = (vp.posX >> 16) % (canvas.getWidth() * 2);
                ty = (vp.posY >> 16) % canvas.getHeight();

                if(backdropImage2 != null)
                {
                    int ax = bgX - tx, ay = (bgY >> 8) - ty;

                    g.drawImage(backdropImage2, ax, ay, 10);
                    
                    int imgWidth = backdropImage2.getWidth();
                    int imgHeight = backdropImage2.getHeight();
                    
                    g.drawRegion(backdropImage2, 0, 0, imgWidth, imgHeight, Sprite.TRANS_MIRROR, ax, ay, 6);
                }
                break;

            default:
                break;
		}
	}

	public final void setState(byte newSpeed)
	{
        this.loaded = true;
	
		// Save the soft keys when leaving the game
		if(newSpeed != 6 && speed == 6)
		{
			leftSoftActionSave = canvas.leftSoftAction;
			rightSoftActionSave = canvas.rightSoftAction;
		}

		switch(newSpeed)
		{
			case 0:
				// Highlight the entry of the menu that was left
				direction = 0;
				switch(speed)
				{
					case 1:
						direction = 2;
						break;
					case 2:
						direction = 3;
						break;
					case 3:
						direction = 4;
						break;
					case 4:
						direction = 1;
						break;
					case 5:
						direction = 5;
						break;
					default:
						direction = 0;
						break;
				}
				
				canvas.setSoftKeys(3, 6);
				
				addFlags((byte) 0x1);
				
				break;
		
			case 1:
				
				canvas.setSoftKeys(3, 0);

				addFlags((byte) 0x1);
				
				break;
			
			case 2:

				canvas.setMenuState(1);

				addFlags((byte) 0x1);
				
				break;
				
            case 3:
				
				canvas.setMenuState(3);

				addFlags((byte) 0x1);

				break;
				
            case 4:
			
			case 5:
			{
			    int msg = newSpeed == 5 ? 69 : 68;
			    BitmapFont fnt = canvas.getFont(2);
			    canvas.layoutText(msg, fnt, 120);
			    canvas.setSoftKeys(10, 9);
			
			    addFlags((byte) 0x1);

				break;
			}

			case 6:
				
				canvas.setSoftKeys(leftSoftActionSave, rightSoftActionSave);
				
				addFlags((byte) 0x7F);
				
				this.loaded = false;
				
				break;

			default:
				break;
		}
	
		speed = newSpeed;
	}
	
	public final void drawState(Graphics g)
	{
        drawWorld(g);
        
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

		// Draw menu overlays
		switch(speed)
		{
			case 0:
				canvas.paintMenuList(g, 66, keyCodes, direction, 0, keyCodes.length);
				return;

			case 1:
			    canvas.paintMainMenu(g);
				return;

			case 2:
			case 3:
			    canvas.paintState(g);
				return;
				
            case 4:
            case 5:
                canvas.paintStatsPanel(g, 67);
				break;

			default:
				break;
		}
	}

    public final void handleInput2(int keys, int key)
    {
		switch(speed)
		{			
		case 0:
			{
				if((keys & 0x80000) != 0 || key == 3)
				{
					canvas.releaseKeys(524288);
					
					canvas.resetInput();
					
					setState((byte) 6);
				}
				
				if((keys & 0x2004) != 0)
				{
					canvas.releaseKeys(8196);
					
					int num = keyCodes.length;
					
					direction = (byte) ((direction + num - 1) % num);
				}

				if((keys & 0x4100) != 0)
				{
					canvas.releaseKeys(16640);
					
					int num = keyCodes.length;
					
					direction = (byte) ((direction + 1) % num);
				}

				int snd = 7;

				if((keys & 0x1020) == 0 && key != 6)
				{
					break;
				}

				canvas.releaseKeys(4128);
					
				canvas.resetInput();
					
				switch(keyCodes[direction])
				{
					case 36:
						setState((byte) 1);
						break;
						
					case 37:
						setState((byte) 2);
						break;
						
					case 38:
						setState((byte) 3);
						break;

					case 61:
						setState((byte) 6);
						break;

					case 62:
						setState((byte) 4);
						break;
						
					case 63:
						setState((byte) 5);
						break;
					
					default:
						snd = -1;
						break;
				}
	
				if(snd != -1)
				{
					canvas.audio.playSound(snd);
					return;
				}
			}

			break;
			
		case 1:
			{
				if((keys & 0x80000) != 0 || key == 3)
				{
					canvas.releaseKeys(524288);
					canvas.resetInput();
				
					setState((byte) 0);
					
					addFlags((byte) 0x7F);
				}
	
				if((keys & 0x8010) != 0)
				{
                    canvas.releaseKeys(32784);
                    
                    if(canvas.menuPage > 0)
                    {
                        --canvas.menuPage;
                    }
				}
	
				if((keys & 0x10040) != 0)
				{
					canvas.releaseKeys(65600);
					
					if(canvas.menuPage < 2)
					{
						++canvas.menuPage;
						return;
					}
                }
            }
			break;
			
			case 2:
			case 3:
			{ 
				int menuState = canvas.menuState;
					
				canvas.handleMenuKey(keys, key);
				
				if(canvas.menuState == -1)
				{
					setState((byte) 0);
					return;
				}

				if(menuState != canvas.menuState)
				{
					addFlags((byte) 0x01);
					return;
				}
			}
			break;
				
            case 5:
                GameScreen.updateScores();
			case 4:
            {
                if((keys & 0x80000) != 0 || key == 10)
                {
                    canvas.releaseKeys(524288);
                    canvas.resetInput();

                    setState((byte) 0);

                    canvas.audio.playSound(7);
                }
                if(key == 9)
                {
                    canvas.resetInput();

                    switch(speed)
                    {
                        case 4:

                            setState((byte) 6);
                            restartLevel();
                            break;

                        case 5:

                            setState((byte) 6);

                            canvas.selectedIndex = 1;
                            showBonus(0);

                            break;

                        default:
                            break;
                    }
                    
                    canvas.audio.playSound(7);
                }
                break;
            }

            default:
                break;
        }
    }
    
    public final boolean isSpecialKey(int world, int axis)
    {
        int[][] cKeys = 
            {{0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};        

        for(int i = 0; i < 5; ++i)
        {
            if(world == cKeys[i][0] && axis == cKeys[i][1])
            {
                return true;
            }
        }
        return false;
    }

    public final void activateTrigger(int id)
    {
        Viewport vp = tileMap.getLayer(levelIndex);
        short[] events = vp.events;
        // Each trigger takes 7 entries; the fired flag is at offset 4
        int base = id * 7 + 4;

        for(int i = 0; i < enemies.length; ++i)
        {
            if(((GameObject) enemies[i]).active && ((GameObject) enemies[i]).triggerId == id)
            {
                events[base] = 1;
                enemies[i].activate();
            }
        }
        for(int i = 0; i < effects.length; ++i)
        {
            if(((GameObject) effects[i]).active && ((GameObject) effects[i]).triggerId == id)
            {
                events[base] = 1;
                effects[i].activate();
            }
        }
        for(int i = 0; i < projectiles.length; ++i)
        {
            if(((GameObject) projectiles[i]).active && ((GameObject) projectiles[i]).triggerId == id)
            {
                events[base] = 1;
                projectiles[i].trigger();
            }
        }

        short message = events[base + 1];
        if(canvas.hintsEnabled && message >= 0 && message != 0)
        {
            events[base] = 1;
            showMessage(message);
            return;
        }

        short area;
        if((area = events[base + 2]) >= 0
            && (canvas.hintsEnabled && canvas.gameMode == GameMode.FREE_PLAY || !isSpecialKey(canvas.world, area)))
        {
            events[base] = 1;
            prepareTransition();
            enterArea(area);
            return;
        }

        short[] units = vp.unitData;
        int index = currentUnit * 11 + 6;
        if(units[index] == 0 && units[index + 1] == id)
        {
            events[base] = 1;
            finishLevel();
            return;
        }
    }

    public final void showMessage(int msg)
    {
        BitmapFont fnt = canvas.getFont(2);
        canvas.layoutText(msg, fnt, canvas.getWidth() - 40);
        setState3(4);
    }

    public final void drawMessageBox(Graphics g)
    {
        BitmapFont fnt = canvas.getFont(2);
        int boxWidth = canvas.getWidth() - 10 - 10;
        int boxHeight = canvas.lineCount * 10 + 5 + 5;

        g.setColor(0);
        g.fillRect(10, 25, boxWidth, boxHeight);
        g.setColor(12402753);
        g.drawRect(10, 25, boxWidth - 1, boxHeight - 1);
        canvas.drawText(g, fnt, 10, 15, 25 + (boxHeight >> 1), 6);
    }

    public final void moveAvatar()
    {
        if(hoverIndex >= 0)
        {
            return;
        }
        offsetTarget(6553600);
       
        Viewport vp = canvas.levelMap.getLayer(levelIndex);
        int step = vp.size >> 1;

        int gx = 0, gy = 0;
        if(homeX != player.posX)
        {
            gx = step;
            if(player.posX < homeX)
            {
                gx = -gx;
            }
        }
        if(homeY != player.posY)
        {
            gy = step;
            if(player.posY < homeY)
            {
                gy = -gy;
            }
        }

        int hpx = homeX >> 16, hpy = homeY >> 16, ldx = player.posX >> 16, ldy = player.posY >> 16;

        boolean searching = true;
        boolean onMissile = false;

        // Step from the target back towards the player until a free spot or a live missile is found
        while(true)
        {
            boolean hit = false;

            if(searching)
            {
                int tx = vp.toTile(hpx);
                int ty = vp.toTile(hpy);
                searching = false;
                Missile[] missiles = projectiles;

                for(int i = 0; i < missiles.length && !hit; ++i)
                {
                    GameObject obj;
                    if(((GameObject) (obj = missiles[i])).active && obj.isAlive())
                    {
                        searching = true;
                        int ox = vp.toTile(obj.posX >> 16);
                        int oy = vp.toTile(obj.posY >> 16);
                        if(tx == ox && ty == oy)
                        {
                            hit = true;
                        }
                    }
                }
            }
            if(!hit && !vp.isAreaFree(hpx + player.hitLeft, hpy + player.hitTop,
                player.hitWidth, player.hitHeight, 1))
            {
                break;
            }

            onMissile = hit;

            // Stop at the player's position, never go beyond it
            if(gx < 0 && hpx < ldx || gx > 0 && hpx > ldx)
                hpx = ldx;
            if(gy < 0 && hpy < ldy || gy > 0 && hpy > ldy)
                hpy = ldy;
            if(hpx == ldx && hpy == ldy)
                break;

            hpx += gx;
            hpy += gy;
        }

        if(!onMissile)
        {
            int[] newPos = {0, 0};
            if(!vp.clampMove(newPos, homeX, homeY, hpx << 16, hpy << 16,
                player.hitLeft, player.hitTop, player.hitWidth, player.hitHeight, 1))
            {
                blocked = true;
            }
            else
            {
                homeX = newPos[0];
                homeY = newPos[1];
                blocked = ((homeX - player.posX) < -1572864 || (homeX - player.posX) > 1572864
                    || (homeY - player.posY) < -1572864 || (homeY - player.posY) > 1572864);
            }
        }
        else
        {
            homeX = hpx << 16;
            homeY = hpy << 16;
        }

        blocked = blocked && getCollisionSide(homeX, homeY, null) == 0;
    }

    public final void offsetTarget(int distance)
    {
        if(hoverIndex >= 0)
        {
            return;
        }
        homeX = player.posX;
        homeY = player.posY;

        // 46340 is sqrt(1/2) in 16.16 fixed point, used for the diagonals
        byte dir = ((GameObject) player).direction;
        switch(dir)
        {
            case 0:
                homeX += distance;
                break;

            case 1:
            {
                int a = MathUtil.multiply(distance, 46340);
                homeX += a;
                homeY += a;
            }
            break;

            case 2:
                homeY += distance;
                break;

            case 3:
            {
                int a = MathUtil.multiply(distance, 46340);
                homeX -= a;
                homeY += a;
            }
            break;

            case 4:
                homeX -= distance;
                break;

            case 5:
            {
                int a = MathUtil.multiply(distance, 46340);
                homeX -= a;
                homeY -= a;
            }
            break;

            case 6:
                homeY -= distance;
                break;

            case 7:
            {
                int a = MathUtil.multiply(distance, 46340);
                homeX += a;
                homeY -= a;
            }
            break;

            default:
                break;
        }

        int[] tempPos = {0, 0};
        Viewport vp = canvas.levelMap.getLayer(levelIndex);
        if(vp.clampMove(tempPos, homeX, homeY, player.posX, player.posY,
            player.hitLeft, player.hitTop, player.hitWidth, player.hitHeight, 4))
        {
            homeX = tempPos[0];
            homeY = tempPos[1];
        }
    }
    
    public final void updateTimers(int time)
    {
        cooldown2 -= time;
        if(cooldown2 < 0)
        {
            cooldown2 = -1;
        }

        if(attackTimer != -1)
        {
            int flags = 32;

            attackTimer -= time;

            if(attackTimer < 0)
            {
                messageTimer = 1500;
                attackTimer = -1;

                flags = 0x7F;
            }

            addFlags((byte) flags);
        }

        if(messageTimer != -1)
        {
            messageTimer -= time;

            if(messageTimer < 0)
            {
                int flags = 32;

                if(cooldownA != -1 || cooldownB != -1)
                {
                    flags = 56;
                }

                messageTimer = -1;

                cooldownA = -1;
                cooldownB = -1;
                spriteSheet.release(pendingIcon);
                pendingIcon = -1;

                addFlags((byte) flags);
            }
        }
        
        if(((backdropOffset >> 16) + 50) > 0)
        {                
            backdropOffset -= time * 10000;
        }
        
        if(hoverIndex >= 0)
        {
            if(target == null)
            {
                hoverIndex -= time;
            }
            if(hoverIndex < 0)
            {
                int pid = spawnItem(-21, homeX, homeY);
                Missile missile = projectiles[pid];

                shakeX = homeX;
                backdropOffset = homeY + (canvas.getHeight() << 16);
                
                setTarget(missile);
            }
        }
        else if(fireCooldown >= 0 && target == null)
        {
            fireCooldown -= time;
        }

        if(hitTimer >= 0)
        {
            hitTimer -= time;
        }

        if(bonusTimer >= 0)
        {
            bonusTimer -= time;
            if(bonusTimer < 0)
            {
                ammoCount = 3;
                addFlags((byte) 0x10);
            }

            addFlags((byte) 0x20);
        }
    }

    public final void fireShot()
    {
        if(player.weapon.id == 0 || fireCooldown >= 0)
        {
            return;
        }
        moveAvatar();
            
        hoverIndex = 2500;
        fireCooldown = 15000;
        
        int pid = player.weapon.getAmmo() - 1;
        player.weapon.setAmmo(pid);
        
        player.restorePrevious();
        player.onAction(-20, homeX, homeY);
    }

    public final void shootAt(int destX, int destY)
    {
        if(grabbedObject == null || !((GameObject) grabbedObject).active || grabbedObject.state != 31)
        {
            return;
        }
        
        if(bonusTimer >= 0)
        {
            return;
        }
        int id = spawnItem(-5, grabbedObject.posX, grabbedObject.posY);
    
        if(id != -1)
        {
            Missile missile = projectiles[id];
    
            final short BALLOON_TIMER = 300;
            missile.lifetime = BALLOON_TIMER;
            
            final short THRUST_FORCE = 800;
            missile.launch(destX, destY, THRUST_FORCE);

            --ammoCount;
            grabbedObject.setState(8);
            grabbedObject.sound.play(571, true, false);

            addFlags((byte) 0x10);
        }

        if(ammoCount <= 0)
        {
            bonusTimer = 5000;
        }

        hitTimer = 200 + canvas.getBestCombo(0, 100);
    }
    
    public final void selectSlot(int slot)
	{
        if(GameScreen.isFlagClear(slot))
        {
            GameScreen.unlockFlags[slot] = 1;
            GameScreen.coins += GameScreen.stageMultipliers[slot];
            
            animFrame = slot;
            this.setState3(22);
            GameScreen.saveFlags();
        }
    }
}
