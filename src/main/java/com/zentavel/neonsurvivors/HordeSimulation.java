/*
 * Runs a frame-stepped horde-survival simulation on a 2D plane centred on the hero, and does no
 * drawing itself. A caller begins a run with startRun, then calls update once per frame with the
 * elapsed seconds and a joystick vector, and renders from the public lists and fields. Each update
 * runs in this order: timers, hero motion, the wave director, enemy and crate spawns, the six
 * weapons, projectiles, enemy pursuit and contact damage, pickups, and effect lifetimes. Sector
 * tuning comes from the static getSectorDef. Notable moments go to an optional Events listener,
 * and a level-up is resolved through pickDraftOptions and applyWeaponUpgrade.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * All mutable state belongs to the instance, and the static tables and getSectorDef are shared.
 * startRun resets the lists, the counters and the weapon arrays, but it leaves orbitAngle,
 * cryoPulseAnim and the gem combo as the previous run left them.
 */
public class HordeSimulation {
    // Constants
    public static final int NUM_HEROES = 4;
    /**
     * Sectors 1 to 30 take fixed names and a linear tuning curve, and later sectors are generated.
     * The 30 names split into 5 biomes of 6 sectors each.
     */
    public static final int HANDCRAFTED_SECTORS = 30;
    /**
     * Size of every BIOME_ table. biomeIdx is always reduced modulo this value, so it stays in
     * range.
     */
    public static final int NUM_BIOMES = 5;

    // Special options for level-up drafts
    public static final int OPT_OVERDRIVE = -1;
    /**
     * These draft codes are negative, so in a draft array they can never collide with weapon
     * indices 0 to 5. applyWeaponUpgrade relies on this to tell the two kinds apart.
     */
    public static final int OPT_NANO_REPAIR = -2;
    public static final int OPT_AGS_CACHE = -3;

    // ── Heroes Configuration ────────────────────────────────────────────────
    public static final String[] HERO_NAMES = {"VALKYRIE X-1", "RONIN ZERO", "VOLT MAGE", "TITAN MECH"};
    /**
     * Row order matches the weapon order: hero i starts with weapon i, because startRun sets
     * weaponLevels[heroId] to 1.
     */
    public static final String[] HERO_PERKS = {
        "Starter: Plasma Pulse \u00b7 +15% Fire Rate",
        "Starter: Orbital Saws \u00b7 +22% Move Speed",
        "Starter: Arc Lightning \u00b7 +25% Area & Magnet",
        "Starter: Homing Missiles \u00b7 +45 Max HP"
    };
    /**
     * Parallel to HERO_NAMES and HERO_COLORS. All three are indexed by the hero id.
     */
    public static final int[] HERO_COSTS = {0, 320, 680, 1250};
    public static final int[] HERO_COLORS = {
        Color.rgb(56, 189, 248), Color.rgb(244, 63, 94), Color.rgb(168, 85, 247), Color.rgb(245, 158, 11)
    };

    // ── Biomes & Sectors ────────────────────────────────────────────────────
    public static final String[] BIOME_NAMES = {"NEON GRID", "CRIMSON CORE", "CRYO SPIRE", "SOLAR FOUNDRY", "VOID CITADEL"};
    /**
     * Indexed by biomeIdx. getSectorDef copies the matching entry into each SectorDef.
     */
    public static final int[] BIOME_BG_COLORS = {
        Color.rgb(7, 10, 22), Color.rgb(20, 8, 16), Color.rgb(6, 16, 26), Color.rgb(22, 13, 8), Color.rgb(15, 8, 28)
    };
    public static final int[] BIOME_GRID_COLORS = {
        Color.rgb(56, 189, 248), Color.rgb(244, 63, 94), Color.rgb(34, 211, 238), Color.rgb(245, 158, 11), Color.rgb(168, 85, 247)
    };

    /**
     * Entry sector-1 gives the title. Each run of six names belongs to one biome, in BIOME_NAMES
     * order.
     */
    public static final String[] HANDCRAFTED_SECTOR_NAMES = {
        "Grid Outpost", "Circuit Alley", "Data Conduit", "Pulse Relay", "Synapse Hub", "Neon Nexus",
        "Firewall Breach", "Magma Router", "Crimson Furnace", "Scarlet Matrix", "Overheat Core", "Redline Apex",
        "Frost Terminal", "Glacier Node", "Cryo Vault", "Subzero Spire", "Permafrost Array", "Zero-Kelvin Peak",
        "Helios Gate", "Plasma Smelter", "Amber Reactor", "Solar Conduit", "Corona Forge", "Supernova Kiln",
        "Null Perimeter", "Darkstar Gate", "Quantum Rift", "Shadow Bastion", "Singularity Hall", "Omega Citadel"
    };

    /**
     * A generated sector draws one prefix and one suffix from these tables. That allows 100 title
     * pairs, so titles repeat across generated sectors.
     */
    private static final String[] INF_PREFIXES = {"Hyper", "Quantum", "Cyber", "Omega", "Astral", "Prism", "Flux", "Nova", "Vortex", "Aether"};
    private static final String[] INF_SUFFIXES = {"Spire", "Core", "Nexus", "Bastion", "Grid", "Vault", "Sector", "Citadel", "Rift", "Forge"};
    /**
     * Position matters: getSectorDef applies each modifier's effect by its index, so reordering
     * this table changes which effect each name carries.
     */
    private static final String[] INF_MODIFIERS = {
        "OVERCLOCKED BOSS", "SWARM SURGE", "TITAN PLATING", "HYPER VELOCITY", "OMEGA BREACH", "QUANTUM BOUNTY"
    };

    // ── Weapons ─────────────────────────────────────────────────────────────
    public static final int NUM_WEAPONS = 6;
    public static final String[] WEAPON_NAMES = {"PLASMA PULSE", "ORBITAL SAWS", "ARC LIGHTNING", "HOMING MISSILES", "CRYO RING", "RAIL LASER"};
    /**
     * Shown in place of the base name once a weapon reaches level 6.
     */
    public static final String[] WEAPON_EVO_NAMES = {"HYPER NOVA", "PHANTOM SAWS", "THUNDERSTORM", "DOOM BARRAGE", "ABSOLUTE ZERO", "OMEGA BEAM"};
    public static final int[] WEAPON_COLORS = {
        Color.rgb(56, 189, 248),  // 0 plasma pulse cyan
        Color.rgb(244, 63, 94),   // 1 orbital saws rose
        Color.rgb(192, 132, 252), // 2 arc lightning purple
        Color.rgb(251, 146, 60),  // 3 homing missiles orange
        Color.rgb(34, 211, 238),  // 4 cryo ring icy teal
        Color.rgb(16, 185, 129)   // 5 rail laser green
    };

    /**
     * Plain record filled only by getSectorDef. spawnEnemy reads hpScale, speedMult and bossHpMult
     * from it, the spawn timer divides by spawnRateMult, and the sector-victory payout adds
     * bonusCoins.
     */
    public static class SectorDef {
        public int sectorNum;
        public int biomeIdx;
        public String biomeName;
        public String title;
        public String modifierName;
        /**
         * Multiplies the health of grunts, elites and tanks. Bosses ignore it and use bossHpMult
         * instead.
         */
        public float hpScale;
        public float speedMult;
        public float spawnRateMult;
        public float bossHpMult;
        /**
         * Added to baseCoinsPerWave on sector victory, and the sum is then multiplied by
         * greedMult.
         */
        public int bonusCoins;
        /**
         * True only past sector 30. Only those sectors get a non-empty modifierName.
         */
        public boolean isInfinite;
        public int bgColor;
        public int gridColor;
    }

    /**
     * Builds a new definition on each call and has no side effects. The same n always yields the
     * same values, because generated sectors use a Random seeded from the sector number.
     */
    public static SectorDef getSectorDef(int n) {
        // Zero and negative sector numbers are clamped to sector 1.
        int targetSector = Math.max(1, n);
        SectorDef def = new SectorDef();
        def.sectorNum = targetSector;

        if (targetSector <= HANDCRAFTED_SECTORS) {
            def.isInfinite = false;
            int idx = targetSector - 1;
            // idx/6 is 0 to 4 for handcrafted sectors, so the modulo never changes the result
            // here. For example, sector 13 gives idx 12 and biome 2, CRYO SPIRE.
            def.biomeIdx = (idx / 6) % NUM_BIOMES;
            def.biomeName = BIOME_NAMES[def.biomeIdx];
            def.title = HANDCRAFTED_SECTOR_NAMES[idx];
            def.modifierName = "";
            def.bgColor = BIOME_BG_COLORS[def.biomeIdx];
            def.gridColor = BIOME_GRID_COLORS[def.biomeIdx];
            // Handcrafted design curve
            def.hpScale = 1.0f + idx * 0.24f;
            // With idx at most 29 the caps are never reached here: speed tops out at 1.348 and
            // spawn rate at 1.493.
            def.speedMult = Math.min(1.36f, 1.0f + idx * 0.012f);
            def.spawnRateMult = Math.min(1.52f, 1.0f + idx * 0.017f);
            def.bossHpMult = 1.0f + idx * 0.055f;
            // Sector 13 pays 12 + 52 = 64 bonus coins.
            def.bonusCoins = 12 + targetSector * 4;
        } else {
            // Infinite seeded generator
            def.isInfinite = true;
            int inner = targetSector - HANDCRAFTED_SECTORS;
            // The seed depends only on the sector number, so a given generated sector always gets
            // the same biome, title and modifier.
            Random seeded = new Random(targetSector * 7919L + 1337L); // deterministic seed based on sector level
            
            // Biome pattern cycles + slight variance
            def.biomeIdx = (inner - 1 + seeded.nextInt(2)) % NUM_BIOMES;
            def.biomeName = BIOME_NAMES[def.biomeIdx];
            
            // Unique naming convention
            String pref = INF_PREFIXES[seeded.nextInt(INF_PREFIXES.length)];
            String suff = INF_SUFFIXES[seeded.nextInt(INF_SUFFIXES.length)];
            def.title = pref + " " + suff;
            
            // Random modifier
            int modIdx = seeded.nextInt(INF_MODIFIERS.length);
            def.modifierName = INF_MODIFIERS[modIdx];
            
            def.bgColor = BIOME_BG_COLORS[def.biomeIdx];
            def.gridColor = BIOME_GRID_COLORS[def.biomeIdx];

            // Logarithmic curve scaling
            def.hpScale = 8.0f + (float)(Math.log1p(inner) * 2.6) + inner * 0.14f;
            // Base speed reaches its 1.52 cap at inner 40, and spawn rate reaches 1.78 at inner
            // 33. The modifiers below can push both past these base caps, up to their own caps.
            def.speedMult = Math.min(1.52f, 1.36f + inner * 0.004f);
            def.spawnRateMult = Math.min(1.78f, 1.52f + inner * 0.008f);
            def.bossHpMult = 2.65f + (float)(Math.log1p(inner) * 0.55);
            // The coin growth stops at inner 50, where 300 is reached, so the base bounty tops out
            // at 435.
            def.bonusCoins = 135 + Math.min(300, inner * 6);

            // Modifier mechanics boosts
            if (modIdx == 0) { // OVERCLOCKED BOSS
                def.bossHpMult *= 1.16f;
                def.bonusCoins += 15;
            } else if (modIdx == 1) { // SWARM SURGE
                def.spawnRateMult = Math.min(1.88f, def.spawnRateMult * 1.1f);
                def.bonusCoins += 12;
            } else if (modIdx == 2) { // TITAN PLATING
                def.hpScale *= 1.08f;
                def.bonusCoins += 14;
            } else if (modIdx == 3) { // HYPER VELOCITY
                def.speedMult = Math.min(1.58f, def.speedMult * 1.06f);
                def.bonusCoins += 14;
            } else if (modIdx == 4) { // OMEGA BREACH
                def.bossHpMult *= 1.12f;
                def.spawnRateMult = Math.min(1.85f, def.spawnRateMult * 1.06f);
                def.bonusCoins += 18;
            } else { // QUANTUM BOUNTY
                def.bonusCoins += 28;
            }
        }
        return def;
    }

    // ── Engine State & Trackings ────────────────────────────────────────────
    public static class Enemy {
        public int type; // 0: grunt, 1: fast elite, 2: heavy tank, 3: boss
        public float x, y;
        public float vx, vy;
        public float maxHp, hp;
        public float speed;
        public float radius;
        public float dmg;
        public int xpValue;
        /**
         * Set to 0.08 seconds on each hit, and counted down in updateEnemies.
         */
        public float hitFlash;

        public float telegraphTimer; // boss dash charger
    }

    /**
     * update creates crates with a uniformly rolled kind. The effect is applied when the hero
     * comes within 32 px.
     */
    public static class Crate {
        public float x, y;
        public int kind; // 0: Medkit (Heal 38%), 1: Magnet Sweep, 2: AGS Cache (5 coins scaled by greed), 3: Plasma Nuke (shockwave around the hero)
        /**
         * Grows by 4 per second with no wrap, so any reader must treat it as a periodic phase.
         */
        public float pulse; // glowing out/in animations
    }

    /**
     * Shared by two weapons: plasma shots fly straight and spend pierce per hit, while missiles
     * steer and explode on their first contact.
     */
    public static class Projectile {
        public float x, y;
        public float vx, vy;
        public float radius;
        public float dmg;
        public int pierce; // how many enemies can it hit
        /**
         * Seconds left. The projectile is dropped once this reaches zero, even if it never hit.
         */
        public float life;
        public boolean homing; // true for homing missiles
        public int color;
    }

    /**
     * Visual only. Arc Lightning applies its damage separately after building the chain.
     */
    public static class LightningBolt {
        public float x1, y1, x2, y2; // chain lines
        public float life;
        public int color;
    }

    /**
     * width also sets the hit tolerance: an enemy is hit if its centre lies within its radius plus
     * width of the segment.
     */
    public static class RailBeam {
        public float x1, y1, x2, y2;
        public float width;
        public float life;
        public int color;
    }

    /**
     * Dropped by each kill. xp copies the enemy's xpValue, and coinValue is 0 or 1 before greed.
     */
    public static class Gem {
        public float x, y;
        public int xp;
        public int coinValue;
        /**
         * Once true it never resets, so the gem keeps flying to the hero even after leaving the
         * magnet radius.
         */
        public boolean magnetPulled;
    }

    public static class Particle {
        public float x, y;
        public float vx, vy;
        public float size;
        /**
         * maxLife keeps the starting lifetime alongside the countdown in life.
         */
        public float life, maxLife;
        public int color;
    }

    public static class FloatingText {
        public float x, y, vy;
        public float life;
        public String text;
        public int color;
        public boolean big;
    }

    /**
     * Every call site checks for a null listener, so a run can proceed without one.
     */
    public interface Events {
        void onWeaponFired(int weaponType);
        void onWeaponEvolved();
        void onPlayerDamaged();
        void onQuestKillsIncrement(int amount);
        /**
         * Receives the running combo, from 1 up to 12.
         */
        void onGemCollected(int comboCount);
        void onLevelUpReady();
        void onBossSpawned(int waveNum);
        /**
         * Receives the number of the wave that just finished, even after wave has been
         * incremented.
         */
        void onWaveCleared(int waveNum);
        void onSectorVictory();
        void onPlayerDied();
        void onExplosion();
    }

    /**
     * Unseeded, so enemy spawns, drafts and drops vary between runs. Only getSectorDef is
     * deterministic.
     */
    private final Random rng = new Random();
    private Events events;
    /**
     * Replaced on every update call. damageEnemy falls back to a 25-coin boss bounty only while it
     * is still null.
     */
    private GameConfig activeCfg;

    // Engine Runtime Data Structures
    public final List<Enemy> enemies = new ArrayList<>();
    public final List<Projectile> projectiles = new ArrayList<>();
    public final List<LightningBolt> bolts = new ArrayList<>();
    public final List<RailBeam> beams = new ArrayList<>();
    public final List<Gem> gems = new ArrayList<>();
    public final List<Crate> crates = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public final List<FloatingText> texts = new ArrayList<>();

    // Player Hero State
    public float px = 0f, py = 0f;
    public float pVx = 0f, pVy = 0f;
    public float hp = 100f, maxHp = 100f;
    public int level = 1;
    public int xp = 0;
    /**
     * After each level-up, xpNext becomes round(xpNext*1.28 + 12): 24, 43, 67, 98 and so on.
     */
    public int xpNext = 24;
    public int kills = 0;
    public int score = 0;
    public int runCoins = 0;
    public int wave = 1;
    public float elapsedWaveTime = 0f;
    public float totalRunTime = 0f;
    public int sectorNumber = 1;
    /**
     * Preset to sector 1 so spawnEnemy has tuning even before startRun runs.
     */
    public SectorDef currentSectorDef = getSectorDef(1);

    // Hero selection & revive states
    public int heroId = 0;
    /**
     * Set by reviveHeroWithNuke and cleared by startRun. Nothing in this class reads it.
     */
    public boolean reviveUsed = false;

    // Individual Weapon Arsenal Trackings
    public final int[] weaponLevels = new int[NUM_WEAPONS]; // 0 means inactive/not owned
    /**
     * Only the cooldown weapons 0, 2, 3 and 5 use their timer. Saws and Cryo Ring apply damage
     * every frame.
     */
    public final float[] weaponTimers = new float[NUM_WEAPONS];
    /**
     * Radians, advanced each frame by the saw spin speed with no wrap.
     */
    public float orbitAngle = 0f;
    /**
     * Phase in [0,1) advanced 2.2 cycles per second while Cryo Ring is owned.
     */
    public float cryoPulseAnim = 0f;

    // Artifact / Perk multipliers
    public float mightMult = 1.0f;
    public float moveSpeed = 235f;
    /**
     * Distance within which gems latch onto the hero, compared as a squared value in
     * updateGemsAndCrates.
     */
    public float magnetRadius = 140f;
    public float areaMult = 1.0f;
    public float greedMult = 1.0f;
    public float regenPerSec = 0f;

    // Juice state
    public float screenShake = 0f;
    /**
     * Each frame, damageFlash decays by 2.8 per second and screenShake by 48 per second, both
     * floored at 0.
     */
    public float damageFlash = 0f;
    /**
     * While positive, contact damage is skipped. Each hit resets it to 0.48 seconds, which limits
     * the hero to one contact hit per 0.48 seconds from all enemies combined.
     */
    public float invulnTimer = 0f;
    public float bossWarningTimer = 0f;

    private float spawnTimer = 0f;
    /**
     * startRun overwrites this with 12, so the first crate of a run appears after 12 seconds.
     */
    private float crateTimer = 14f;
    /**
     * Ensures each wave spawns one boss only. Reset when the wave advances.
     */
    private boolean bossSpawnedThisWave = false; // guard in wave loop

    private int gemCombo = 0;
    /**
     * Counts down in update, and the combo drops to 0 when it runs out, 1.2 seconds after the last
     * gem.
     */
    private float gemComboReset = 0f;

    /**
     * Resets the whole run and applies the meta-upgrade levels and hero perks. cfg is dereferenced
     * here, so a null cfg throws. Clamping keeps heroChoice and sector in range.
     */
    public void startRun(int heroChoice, int sector, int mightLevel, int hpLevel, int speedLevel, int magnetLevel, int greedLevel, int regenLevel, GameConfig cfg, Events evListener) {
        this.events = evListener;
        this.activeCfg = cfg;
        this.heroId = Math.max(0, Math.min(NUM_HEROES - 1, heroChoice));
        this.sectorNumber = Math.max(1, sector);
        this.currentSectorDef = getSectorDef(this.sectorNumber);

        enemies.clear();
        projectiles.clear();
        bolts.clear();
        beams.clear();
        gems.clear();
        crates.clear();
        particles.clear();
        texts.clear();

        // Base runtime values
        px = 0f; py = 0f;
        pVx = 0f; pVy = 0f;
        
        // Hero Starts
        maxHp = 110f + (hpLevel * 16f);
        if (heroId == 3) maxHp += 45f; // Titan Mech Bonus Hitpoints
        hp = maxHp;

        level = 1; xp = 0; xpNext = 24;
        kills = 0; score = 0; runCoins = 0;
        wave = 1; elapsedWaveTime = 0f;
        totalRunTime = 0f;
        reviveUsed = false;
        bossSpawnedThisWave = false;
        bossWarningTimer = 0f;
        // 1.2 seconds of opening invulnerability cover the staging ring closing in.
        screenShake = 0f; damageFlash = 0f; invulnTimer = 1.2f;
        // The first regular spawn comes 0.25 seconds into the run.
        spawnTimer = 0.25f; crateTimer = 12f;

        // Apply Boosters
        mightMult = 1.0f + (mightLevel * 0.14f);
        if (heroId == 0) mightMult += 0.10f; // Valkyrie bonus damage
        
        float speedBonus = 1.0f + (speedLevel * 0.08f);
        if (heroId == 1) speedBonus += 0.20f; // Ronin move speed bonus
        // The speed bonus is additive before scaling. speedLevel 1 as the Ronin gives 1.28, so 235
        // * 1.28 = 300.8 px per second.
        moveSpeed = 235f * speedBonus;
        
        float magnetBonus = 1.0f + (magnetLevel * 0.24f);
        if (heroId == 2) magnetBonus += 0.25f; // Volt bonus magnet & AOE scale initial loadout
        // The magnet radius scales the configured base radius. The Volt's area perk applies only
        // to the weapon radii, through areaMult.
        magnetRadius = cfg.magnetRadiusBase * magnetBonus;
        areaMult = (heroId == 2) ? 1.25f : 1.0f;

        greedMult = 1.0f + greedLevel * 0.16f;
        regenPerSec = regenLevel * 1.1f;

        // Reset weapons
        for (int i = 0; i < NUM_WEAPONS; i++) {
            weaponLevels[i] = 0;
            weaponTimers[i] = 0f;
        }
        // Start with hero-specific weapon
        weaponLevels[heroId] = 1;

        // Spawn safety staging wave
        for (int i = 0; i < 8; i++) {
            double a = (i / 8.0) * Math.PI * 2;
            spawnEnemy(0, (float) (px + Math.cos(a) * 420), (float) (py + Math.sin(a) * 420));
        }
    }

    /**
     * Counts the weapons with level above 0. The count runs from 0 to NUM_WEAPONS.
     */
    public int getActiveWeaponsCount() {
        int count = 0;
        for (int lvl : weaponLevels) if (lvl > 0) count++;
        return count;
    }

    /**
     * Returns three distinct options. Weapon slots come first in shuffled order, and special codes
     * fill in only when fewer than three weapons can still level.
     */
    public int[] pickDraftOptions() {
        List<Integer> pool = new ArrayList<>();
        for (int i = 0; i < NUM_WEAPONS; i++) {
            // Can drop/upgrade weapons up to level 6
            if (weaponLevels[i] < 6) {
                pool.add(i);
            }
        }

        Collections.shuffle(pool, rng);

        // Pad with special cards when fewer than three weapons can be upgraded
        int[] specialOptions = {OPT_OVERDRIVE, OPT_NANO_REPAIR, OPT_AGS_CACHE};
        int sIdx = 0;
        // With 0 to 2 eligible weapons, specials are appended in fixed order. Two eligible
        // weapons, for example, add only OVERDRIVE. With none, all three specials fill the draft,
        // so the pool always holds at least three entries.
        while (pool.size() < 3 && sIdx < specialOptions.length) {
            pool.add(specialOptions[sIdx++]);
        }

        int[] choices = new int[3];
        for (int i = 0; i < 3; i++) {
            choices[i] = pool.get(i);
        }
        return choices;
    }

    /**
     * Applies a draft result. Any code that is neither a special nor an upgradable weapon index
     * does nothing, including a weapon already at level 6.
     */
    public void applyWeaponUpgrade(int choice) {
        if (choice == OPT_OVERDRIVE) {
            // Adds 12 points to might, adds 15 max hit points, and heals 20 without going over the
            // new maximum.
            mightMult += 0.12f;
            maxHp += 15f;
            hp = Math.min(maxHp, hp + 20f);
            spawnText(px, py - 55, "OVERDRIVE +12% DMG!", Color.rgb(250, 204, 21), true);
        } else if (choice == OPT_NANO_REPAIR) {
            hp = maxHp;
            // Latches every gem currently on the field, so they all fly in over the following
            // frames.
            for (Gem g : gems) g.magnetPulled = true;
            spawnText(px, py - 55, "NANO-REPAIR + MAGNET!", Color.rgb(16, 185, 129), true);
        } else if (choice == OPT_AGS_CACHE) {
            // Example: greedMult 1.32 gives round(23.76) = 24 coins.
            int added = Math.round(18 * greedMult);
            runCoins += added;
            spawnText(px, py - 55, "+" + added + " AGS OVERCLOCK!", Color.rgb(250, 204, 21), true);
        } else if (choice >= 0 && choice < NUM_WEAPONS) {
            if (weaponLevels[choice] < 6) {
                weaponLevels[choice]++;
                // Reaching level 6 fires onWeaponEvolved and shows the big evolved title. Lower
                // levels show a small level label.
                if (weaponLevels[choice] == 6) {
                    if (events != null) events.onWeaponEvolved();
                }
                String title = (weaponLevels[choice] == 6) ? ("EVOLVED: " + WEAPON_EVO_NAMES[choice] + "!") : (WEAPON_NAMES[choice] + " LV." + weaponLevels[choice]);
                spawnText(px, py - 55, title, WEAPON_COLORS[choice], weaponLevels[choice] == 6);
            }
        }
    }

    /**
     * Restores full health and 2.6 seconds of invulnerability, then clears nearby enemies through
     * the shockwave.
     */
    public void reviveHeroWithNuke() {
        reviveUsed = true;
        hp = maxHp;
        invulnTimer = 2.6f;
        screenShake = 22f;
        triggerShockwaveNuke();
        spawnText(px, py - 60, "SYSTEM REBOOTED!", Color.rgb(16, 185, 129), true);
    }

    /**
     * Emits 28 particles outward and damages every enemy within 680 px of the hero.
     */
    public void triggerShockwaveNuke() {
        screenShake = 18f;
        // Big pulse animation
        for (int i = 0; i < 28; i++) {
            double a = (i / 28.0) * Math.PI * 2;
            spawnParticle(px, py, (float)Math.cos(a) * 420f, (float)Math.sin(a) * 420f, 8f, Color.rgb(56, 189, 248), 0.55f);
        }
        // Walks backward because damageEnemy removes killed enemies at index i.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy e = enemies.get(i);
            float dx = e.x - px;
            float dy = e.y - py;
            // Destroy anything on screen range (~ 680px radius)
            if (dx * dx + dy * dy < 680f * 680f) {
                // Deal huge damage (kills standard grunts, deals heavy to bosses)
                float damage = e.type == 3 ? e.maxHp * 0.25f : e.maxHp * 2.0f;
                damageEnemy(e, damage, i);
            }
        }
        if (events != null) events.onExplosion();
    }

    /**
     * Advances the simulation by dt seconds. It does nothing once hp is 0, so a dead hero freezes
     * the world until startRun or a revive restores health.
     */
    public void update(float dt, float joyX, float joyY, GameConfig cfg) {
        if (hp <= 0f) return;
        this.activeCfg = cfg; // refresh active config
        totalRunTime += dt;
        elapsedWaveTime += dt;

        if (invulnTimer > 0f) invulnTimer -= dt;
        if (damageFlash > 0f) damageFlash = Math.max(0f, damageFlash - dt * 2.8f);
        if (screenShake > 0f) screenShake = Math.max(0f, screenShake - dt * 48f);
        if (bossWarningTimer > 0f) bossWarningTimer -= dt;
        // The combo survives while gems keep arriving within 1.2 seconds of each other.
        if (gemComboReset > 0f) {
            gemComboReset -= dt;
            if (gemComboReset <= 0f) gemCombo = 0;
        }

        // Health regeneration
        if (regenPerSec > 0 && hp < maxHp) {
            hp = Math.min(maxHp, hp + regenPerSec * dt);
        }

        // Hero movement
        float jLen = (float) Math.hypot(joyX, joyY);
        if (jLen > 0.05f) {
            float nx = joyX / Math.max(1f, jLen);
            float ny = joyY / Math.max(1f, jLen);
            
            pVx = nx * moveSpeed * Math.min(1.0f, jLen);
            pVy = ny * moveSpeed * Math.min(1.0f, jLen);
            
            px += pVx * dt;
            py += pVy * dt;
        } else {
            // Without input the hero does not move. Only the stored velocity decays, by 20% per
            // frame.
            pVx *= 0.8f;
            pVy *= 0.8f;
        }

        // Wave Director Loop — respects the active sector config
        float waveLength = activeCfg.waveDurationSeconds;
        // spawn boss once near the end of each wave (only once per wave)
        if (!bossSpawnedThisWave && elapsedWaveTime >= waveLength - 8f) {
            bossSpawnedThisWave = true;
            bossWarningTimer = 2.6f;
            // Spawn Boss offscreen
            double a = rng.nextDouble() * Math.PI * 2;
            float bx = (float) (px + Math.cos(a) * 520);
            float by = (float) (py + Math.sin(a) * 520);
            spawnEnemy(3, bx, by);
            if (events != null) events.onBossSpawned(wave);
        }

        // The timer may run past the wave length. The wave stays open until no boss remains, then
        // advances on the first such frame.
        if (elapsedWaveTime >= waveLength) {
            // Only advance if boss is defeated
            boolean bossAlive = hasLivingBoss();
            if (!bossAlive) {
                // Clearing the last configured wave pays the sector bounty and reports victory.
                // The state is left unchanged apart from the coins.
                if (wave >= activeCfg.maxWaveCount) {
                    // Run complete (sector beaten)
                    int bounty = currentSectorDef != null ? currentSectorDef.bonusCoins : (activeCfg.baseCoinsPerWave * 2 + sectorNumber * 5);
                    // Example: baseCoinsPerWave 10, bounty 64 and greedMult 1.16 give
                    // round(74*1.16) = 86 coins.
                    int sectorWin = Math.round((activeCfg.baseCoinsPerWave + bounty) * greedMult);
                    runCoins += sectorWin;
                    if (events != null) {
                        events.onWaveCleared(wave);
                        events.onSectorVictory();
                    }
                    return; // player wins
                }
                // Advance to next wave
                int clrBonus = Math.round(activeCfg.baseCoinsPerWave * greedMult);
                runCoins += clrBonus;
                wave++;
                elapsedWaveTime = 0f;
                bossSpawnedThisWave = false;
                spawnText(px, py - 68, "WAVE " + wave + " INCOMING! +" + clrBonus + " AGS", Color.rgb(250, 204, 21), true);
                if (events != null) events.onWaveCleared(wave - 1);
            }
        }

        // Auto-spawning drops — spawn rate scales with sector config
        spawnTimer -= dt;
        // The 75-enemy limit is checked once per pack, not per enemy. A pack can therefore take
        // the list slightly past 75.
        if (spawnTimer <= 0f && enemies.size() < 75) {
            float srm = currentSectorDef != null ? currentSectorDef.spawnRateMult : 1.0f;
            // The base interval shrinks by 0.12 seconds per wave down to 0.24, is divided by the
            // sector spawn rate, and is floored at 0.2. Wave 1 at rate 1.0 gives 0.85 seconds.
            // Wave 7 at 1.52 gives 0.158, which is floored to 0.2.
            spawnTimer = Math.max(0.2f, Math.max(0.24f, 0.85f - (wave - 1) * 0.12f) / srm);
            
            // One enemy, plus one from wave 3 onward, plus one while fewer than 18 are alive, so
            // packs hold 1 to 3.
            int basePack = 1 + (wave >= 3 ? 1 : 0) + (enemies.size() < 18 ? 1 : 0);
            for (int i = 0; i < basePack; i++) {
                double ang = rng.nextDouble() * Math.PI * 2;
                // Spawns land 540 to 680 px from the hero, outside the staging and boss rings.
                float dist = 540f + rng.nextFloat() * 140f;
                float spx = (float) (px + Math.cos(ang) * dist);
                float spy = (float) (py + Math.sin(ang) * dist);
                
                // Roll enemy type; tougher types unlock in later waves
                float roll = rng.nextFloat();
                int type = 0;
                if (wave >= 3 && roll < 0.22f) type = 2; // heavy tank
                else if (wave >= 2 && roll < 0.48f) type = 1; // fast elite
                
                spawnEnemy(type, spx, spy);
            }
        }

        // Cargo Drops (every ~15 seconds)
        crateTimer -= dt;
        // While four crates are on the field the timer keeps falling. A new crate then appears on
        // the first frame a slot frees.
        if (crateTimer <= 0f && crates.size() < 4) {
            crateTimer = 15f;
            double ang = rng.nextDouble() * Math.PI * 2;
            Crate c = new Crate();
            // Each axis draws its own distance between 280 and 460, so crates do not sit on a
            // single ring.
            c.x = (float) (px + Math.cos(ang) * (280f + rng.nextFloat() * 180f));
            c.y = (float) (py + Math.sin(ang) * (280f + rng.nextFloat() * 180f));
            c.kind = rng.nextInt(4);
            crates.add(c);
        }

        // Run logic engines
        updateWeapons(dt);
        updateProjectiles(dt);
        updateEnemies(dt);
        if (hp <= 0) {
            updateVisualEffects(dt);
            return;
        }
        updateGemsAndCrates(dt);
        updateVisualEffects(dt);
    }

    /**
     * Dead enemies leave the list at once, so any type-3 entry is a living boss.
     */
    public boolean hasLivingBoss() {
        for (Enemy e : enemies) {
            if (e.type == 3) return true;
        }
        return false;
    }

    /**
     * Builds an enemy whose stats scale with the current wave and sector. It reads wave,
     * sectorNumber and currentSectorDef, so those must be set before calling.
     */
    private void spawnEnemy(int type, float x, float y) {
        Enemy e = new Enemy();
        e.type = type;
        e.x = x;
        e.y = y;

        SectorDef def = currentSectorDef != null ? currentSectorDef : getSectorDef(sectorNumber);
        
        // Wave health multiplier
        float waveMult = 1.0f + (wave - 1) * 0.38f;
        
        // Sector health scale boost
        float secHpScale = def.hpScale * waveMult;
        
        // Damage scale grows with wave and sector, capped at 8.5x
        float secDmgScale = 1.0f + (wave - 1) * 0.25f + (float)(Math.log1p(sectorNumber - 1) * 0.85);
        secDmgScale = Math.min(8.5f, secDmgScale);
        
        float speedMult = def.speedMult;

        if (type == 0) {
            // Common Grunt
            e.maxHp = 28f * secHpScale;
            e.speed = Math.min(195f, (92f + wave * 6f) * speedMult);
            e.radius = 16f;
            e.dmg = 10f * secDmgScale;
            e.xpValue = 8;
        } else if (type == 1) {
            // Fast Elite
            e.maxHp = 44f * secHpScale;
            e.speed = Math.min(235f, (132f + wave * 7f) * speedMult);
            e.radius = 19f;
            e.dmg = 14f * secDmgScale;
            e.xpValue = 12;
        } else if (type == 2) {
            // Heavy Tank
            e.maxHp = 88f * secHpScale;
            e.speed = Math.min(140f, 74f * speedMult);
            e.radius = 25f;
            e.dmg = 18f * secDmgScale;
            e.xpValue = 22;
        } else {
            // Super Boss (scaled by wave and boss multiplier, not sector hp scale)
            e.maxHp = waveMult * 460f * def.bossHpMult * (1.0f + wave * 0.3f);
            e.speed = Math.min(165f, (86f + wave * 4f) * speedMult);
            e.radius = 42f;
            e.dmg = 24f * secDmgScale;
            e.xpValue = 95;
            e.telegraphTimer = 4.2f;
        }
        e.hp = e.maxHp;
        enemies.add(e);
    }

    /**
     * Runs the six weapon behaviours in index order. The cooldown weapons reset their timer on
     * expiry even when no target exists, so an idle weapon waits a full cooldown before it tries
     * again.
     */
    private void updateWeapons(float dt) {
        // Weapon 0: Plasma Pulse (auto-tracking shooter)
        if (weaponLevels[0] > 0) {
            weaponTimers[0] -= dt;
            if (weaponTimers[0] <= 0f) {
                // The cooldown falls from 0.64 at level 1 to 0.24 at level 6, so the 0.22 floor
                // never binds. The Valkyrie's 15% cut is applied after the floor and can reach
                // 0.204.
                float cooldown = Math.max(0.22f, 0.72f - 0.08f * weaponLevels[0]);
                if (heroId == 0) cooldown *= 0.85f; // Valkyrie 15% bonus fire rate
                weaponTimers[0] = cooldown;

                Enemy targ = findNearestEnemy(px, py, 640f);
                if (targ != null) {
                    // Shots fan symmetrically by 0.16 radians each. Four shots fly at -0.24,
                    // -0.08, 0.08 and 0.24 around the target bearing.
                    int shots = weaponLevels[0] >= 6 ? 4 : (weaponLevels[0] >= 3 ? 2 : 1);
                    double angle = Math.atan2(targ.y - py, targ.x - px);
                    
                    for (int i = 0; i < shots; i++) {
                        double spread = (i - (shots - 1) * 0.5) * 0.16;
                        double a = angle + spread;
                        Projectile p = new Projectile();
                        p.x = px;
                        p.y = py;
                        p.vx = (float) Math.cos(a) * 620f;
                        p.vy = (float) Math.sin(a) * 620f;
                        p.radius = weaponLevels[0] >= 6 ? 10f : 7f;
                        p.dmg = (24f + 8f * weaponLevels[0]) * mightMult;
                        // Pierce is 1, then 2 from level 4, then 4 when evolved.
                        p.pierce = weaponLevels[0] >= 6 ? 4 : (weaponLevels[0] >= 4 ? 2 : 1);
                        p.life = 1.4f;
                        p.color = WEAPON_COLORS[0];
                        projectiles.add(p);
                    }
                    if (events != null) events.onWeaponFired(0);
                }
            }
        }

        // Weapon 1: Orbital Saws (spinning orbital blades)
        if (weaponLevels[1] > 0) {
            // Saws run continuously with no cooldown timer. Spin runs from 3.0 radians per second
            // at level 1 to 4.8 once evolved.
            float spinSpeed = weaponLevels[1] >= 6 ? 4.8f : 2.7f + weaponLevels[1] * 0.3f;
            orbitAngle += spinSpeed * dt;
            
            // Blades number level plus 1, capped at 6, so level 5 and the evolved level both have
            // six.
            int num = Math.min(6, weaponLevels[1] + 1);
            float radius = (weaponLevels[1] >= 6 ? 128f : 92f + weaponLevels[1] * 5f) * areaMult;
            // Damage is scaled by dt, so it is a rate: (18 + 6*level) * might * 6.5 per second for
            // every blade in contact.
            float contactDmg = (18f + weaponLevels[1] * 6f) * mightMult * dt * 6.5f;

            for (int i = 0; i < num; i++) {
                double currentAngle = orbitAngle + (i / (double) num) * Math.PI * 2;
                float bx = px + (float) Math.cos(currentAngle) * radius;
                float by = py + (float) Math.sin(currentAngle) * radius;

                // Each blade tests all enemies independently, so an enemy touching two blades
                // takes damage twice.
                for (int e = enemies.size() - 1; e >= 0; e--) {
                    Enemy en = enemies.get(e);
                    float dx = en.x - bx;
                    float dy = en.y - by;
                    float hitRad = en.radius + (weaponLevels[1] >= 6 ? 24f : 18f);
                    if (dx * dx + dy * dy <= hitRad * hitRad) {
                        damageEnemy(en, contactDmg, e);
                    }
                }
            }
        }

        // Weapon 2: Arc Lightning (chain hits)
        if (weaponLevels[2] > 0) {
            weaponTimers[2] -= dt;
            if (weaponTimers[2] <= 0f) {
                // The interval falls from 1.31 at level 1 to 0.61 at level 6, above the 0.55
                // floor.
                weaponTimers[2] = Math.max(0.55f, 1.45f - 0.14f * weaponLevels[2]);

                // The chain reaches level plus 2 targets, giving 3 at level 1 and 7 at level 5 and
                // evolved.
                int chainCount = weaponLevels[2] >= 6 ? 7 : (2 + weaponLevels[2]);
                float chainRad = 360f * areaMult;
                
                float curX = px;
                float curY = py;
                List<Enemy> hitEnemies = new ArrayList<>();

                // Each hop jumps to the nearest unhit enemy within chainRad of the previous
                // target. The chain stops early when none is in range.
                for (int i = 0; i < chainCount; i++) {
                    Enemy closest = null;
                    float minDistSq = chainRad * chainRad;
                    for (Enemy en : enemies) {
                        if (hitEnemies.contains(en)) continue;
                        float distSq = (en.x - curX) * (en.x - curX) + (en.y - curY) * (en.y - curY);
                        if (distSq < minDistSq) {
                            minDistSq = distSq;
                            closest = en;
                        }
                    }
                    if (closest == null) break;
                    hitEnemies.add(closest);
                    
                    LightningBolt bolt = new LightningBolt();
                    bolt.x1 = curX;
                    bolt.y1 = curY;
                    bolt.x2 = closest.x;
                    bolt.y2 = closest.y;
                    bolt.life = 0.22f;
                    bolt.color = weaponLevels[2] >= 6 ? Color.rgb(250, 204, 21) : WEAPON_COLORS[2];
                    bolts.add(bolt);
                    
                    curX = closest.x;
                    curY = closest.y;
                }

                // Damage waits until the chain is complete, so kills cannot disturb the search.
                // Every linked enemy takes the same amount.
                if (!hitEnemies.isEmpty()) {
                    float dmg = (26f + weaponLevels[2] * 9f) * mightMult;
                    for (Enemy en : hitEnemies) {
                        // Earlier kills in this loop shift list positions, so each index is looked
                        // up fresh.
                        int idx = enemies.indexOf(en);
                        if (idx >= 0) damageEnemy(en, dmg, idx);
                    }
                    if (events != null) events.onWeaponFired(2);
                }
            }
        }

        // Weapon 3: Homing Missiles (aoe explosion)
        if (weaponLevels[3] > 0) {
            weaponTimers[3] -= dt;
            if (weaponTimers[3] <= 0f) {
                // The interval falls from 1.50 to 0.75 seconds, above the 0.65 floor.
                weaponTimers[3] = Math.max(0.65f, 1.65f - 0.15f * weaponLevels[3]);

                // Missiles number 2, 2, 3, 3 and 4 for levels 1 to 5, and 6 when evolved.
                int missileNum = weaponLevels[3] >= 6 ? 6 : (1 + (weaponLevels[3] + 1) / 2);
                // Nothing launches on an empty field, though the cooldown has already restarted.
                if (!enemies.isEmpty()) {
                    for (int i = 0; i < missileNum; i++) {
                        // Missiles leave evenly spaced around the hero, each turned by up to 0.4
                        // extra radians, and steer toward targets later in updateProjectiles.
                        double angle = (i / (double) missileNum) * Math.PI * 2;
                        // randomize slightly
                        angle += rng.nextFloat() * 0.4f;
                        
                        Projectile p = new Projectile();
                        p.x = px;
                        p.y = py;
                        p.vx = (float) Math.cos(angle) * 340f;
                        p.vy = (float) Math.sin(angle) * 340f;
                        p.radius = weaponLevels[3] >= 6 ? 11f : 8f;
                        p.dmg = (32f + 10f * weaponLevels[3]) * mightMult;
                        p.pierce = 1;
                        p.homing = true;
                        p.life = 2.4f;
                        p.color = WEAPON_COLORS[3];
                        projectiles.add(p);
                    }
                    if (events != null) events.onWeaponFired(3);
                }
            }
        }

        // Weapon 4: Cryo Ring (icy slow & solid burst)
        if (weaponLevels[4] > 0) {
            cryoPulseAnim = (cryoPulseAnim + dt * 2.2f) % 1f;
            // The radius grows 16 px per level from 131 at level 1. Evolved it is a flat 210,
            // before areaMult. updateEnemies recomputes the same radius for the slow, so both
            // formulas must change together.
            float radius = (weaponLevels[4] >= 6 ? 210f : 115f + weaponLevels[4] * 16f) * areaMult;
            
            for (int e = enemies.size() - 1; e >= 0; e--) {
                Enemy en = enemies.get(e);
                float d2 = (en.x - px) * (en.x - px) + (en.y - py) * (en.y - py);
                if (d2 <= radius * radius) {
                    // Inside circle radius
                    float dmg = (12f + weaponLevels[4] * 4f) * mightMult * dt * 2.4f;
                    damageEnemy(en, dmg, e);
                }
            }
        }

        // Weapon 5: Rail Laser (piercing line ray)
        if (weaponLevels[5] > 0) {
            weaponTimers[5] -= dt;
            if (weaponTimers[5] <= 0f) {
                // The interval falls from 1.82 to 0.92 seconds, above the 0.85 floor.
                weaponTimers[5] = Math.max(0.85f, 2.0f - 0.18f * weaponLevels[5]);

                Enemy targ = findNearestEnemy(px, py, 680f);
                if (targ != null) {
                    double angle = Math.atan2(targ.y - py, targ.x - px);
                    // Evolved, it fires three 720 px rays 0.25 radians apart. An enemy crossed by
                    // several rays is damaged by each.
                    int rayNum = weaponLevels[5] >= 6 ? 3 : 1;
                    
                    for (int r = 0; r < rayNum; r++) {
                        double spread = (r - (rayNum - 1) * 0.5) * 0.25;
                        double a = angle + spread;
                        float endX = px + (float) Math.cos(a) * 720f;
                        float endY = py + (float) Math.sin(a) * 720f;

                        RailBeam b = new RailBeam();
                        b.x1 = px;
                        b.y1 = py;
                        b.x2 = endX;
                        b.y2 = endY;
                        b.width = (weaponLevels[5] >= 6 ? 18f : 11f) * areaMult;
                        b.life = 0.24f;
                        b.color = weaponLevels[5] >= 6 ? Color.rgb(52, 211, 153) : WEAPON_COLORS[5];
                        beams.add(b);

                        // Pierce all enemies on line
                        float dmg = (42f + 13f * weaponLevels[5]) * mightMult;
                        for (int e = enemies.size() - 1; e >= 0; e--) {
                            Enemy en = enemies.get(e);
                            float distSqToLine = distToSegmentSq(en.x, en.y, px, py, endX, endY);
                            // The test compares squared distances, so no square root is needed. An
                            // enemy is hit when its centre is within its radius plus the beam
                            // width of the ray segment.
                            if (distSqToLine <= (en.radius + b.width) * (en.radius + b.width)) {
                                damageEnemy(en, dmg, e);
                            }
                        }
                    }
                    if (events != null) events.onWeaponFired(5);
                }
            }
        }
    }

    /**
     * Moves, steers and resolves collisions for every projectile. Removal goes backward by index,
     * and a projectile that hits is checked against at most the enemies it pierces.
     */
    private void updateProjectiles(float dt) {
        for (int pi = projectiles.size() - 1; pi >= 0; pi--) {
            Projectile pr = projectiles.get(pi);
            pr.life -= dt;
            if (pr.life <= 0) {
                projectiles.remove(pi);
                continue;
            }

            if (pr.homing) {
                Enemy t = findNearestEnemy(pr.x, pr.y, 460f);
                if (t != null) {
                    float dx = t.x - pr.x;
                    float dy = t.y - pr.y;
                    float d = (float) Math.hypot(dx, dy);
                    float s = (float) Math.hypot(pr.vx, pr.vy);
                    // Rotate velocity towards target
                    pr.vx = pr.vx * 0.88f + (dx / Math.max(1, d)) * s * 0.12f;
                    pr.vy = pr.vy * 0.88f + (dy / Math.max(1, d)) * s * 0.12f;
                }
            }

            pr.x += pr.vx * dt;
            pr.y += pr.vy * dt;

            // Hit enemies
            for (int ei = enemies.size() - 1; ei >= 0; ei--) {
                Enemy en = enemies.get(ei);
                float dx = en.x - pr.x;
                float dy = en.y - pr.y;
                float sumR = en.radius + pr.radius;
                if (dx * dx + dy * dy <= sumR * sumR) {
                    // Hit!
                    if (pr.homing) {
                        // Explode: splash damage all enemies in 72px radius
                        for (int e2 = enemies.size() - 1; e2 >= 0; e2--) {
                            Enemy en2 = enemies.get(e2);
                            float d2 = (en2.x - pr.x) * (en2.x - pr.x) + (en2.y - pr.y) * (en2.y - pr.y);
                            if (d2 < 72f * 72f) {
                                damageEnemy(en2, pr.dmg * 0.75f, e2);
                            }
                        }
                        spawnParticle(pr.x, pr.y, 0, 0, 22f, Color.rgb(251, 146, 60), 0.25f);
                        pr.pierce = 0; // drop missile
                    } else {
                        damageEnemy(en, pr.dmg, ei);
                        pr.pierce--;
                    }
                    
                    if (pr.pierce <= 0) {
                        projectiles.remove(pi);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves every enemy straight toward the hero and applies contact damage. The loop stops at the
     * hero's death, so enemies later in the iteration do not move on that frame.
     */
    private void updateEnemies(float dt) {
        // Active slowwalk from Cryo Ring
        float cryoRad = 0f;
        if (weaponLevels[4] > 0) {
            cryoRad = weaponLevels[4] >= 6 ? 210f : 115f + weaponLevels[4] * 16f;
            cryoRad *= areaMult;
        }

        for (int ei = enemies.size() - 1; ei >= 0; ei--) {
            Enemy en = enemies.get(ei);
            if (en.hitFlash > 0) en.hitFlash -= dt;

            // Calculate distance
            float dx = px - en.x;
            float dy = py - en.y;
            float dist = (float) Math.hypot(dx, dy);
            
            // Direct Pursuer AI
            float speedMult = 1.0f;
            
            // Check if chilled by nearby Cryo Ring
            if (cryoRad > 0 && dist < cryoRad) {
                speedMult = 0.56f; // slowed down by 44%!
            }

            // Boss dash charger
            if (en.type == 3) {
                en.telegraphTimer -= dt;
                if (en.telegraphTimer < 0f && en.telegraphTimer > -0.75f) {
                    // Dashing at high speed toward player
                    speedMult = 2.6f;
                } else if (en.telegraphTimer <= -0.75f) {
                    // Telegraphing
                    en.telegraphTimer = 4.0f;
                }
            }

            float enemySpeed = en.speed * speedMult;
            // The distance is floored at 1, so an enemy standing on the hero does not divide by
            // zero.
            float safeDist = Math.max(1f, dist);
            en.vx = dx / safeDist * enemySpeed;
            en.vy = dy / safeDist * enemySpeed;
            
            en.x += en.vx * dt;
            en.y += en.vy * dt;

            // Touch damage
            if (invulnTimer <= 0f && safeDist < en.radius + 17f) { // 17px player radius
                float touchDmg = en.dmg * 0.45f; // continuous drain
                hp -= touchDmg;
                invulnTimer = 0.48f;
                damageFlash = 0.85f;
                screenShake = 11f;
                if (events != null) events.onPlayerDamaged();
                
                // Health is clamped at 0 so readers never see a negative value, and onPlayerDied
                // fires once because update returns early afterwards.
                if (hp <= 0f) {
                    hp = 0f;
                    if (events != null) events.onPlayerDied();
                    break;
                }
            }
        }
    }

    /**
     * Applies damage and, on a kill, removes the enemy and grants score, coins, a gem and
     * particles. index is only a hint: it is checked against en, and the enemy is searched for
     * when the hint is stale.
     */
    private void damageEnemy(Enemy en, float amt, int index) {
        // Enemies already at zero are ignored, so overlapping hits in one frame cannot reward a
        // kill twice.
        if (en.hp <= 0f) return;
        en.hp -= amt;
        en.hitFlash = 0.08f;

        if (en.hp <= 0f) {
            // KILLED!
            int targetIndex = index;
            if (targetIndex < 0 || targetIndex >= enemies.size() || enemies.get(targetIndex) != en) {
                targetIndex = enemies.indexOf(en);
            }
            if (targetIndex >= 0) {
                enemies.remove(targetIndex);
            } else {
                enemies.remove(en);
            }

            kills++;
            // Bosses score 450, tanks 75, and grunts and elites 25.
            score += en.type == 3 ? 450 : (en.type == 2 ? 75 : 25);

            // Boss bounty
            if (en.type == 3) {
                // Example: bossBountyCoins 25 and greedMult 1.16 give 29 coins.
                int bossBounty = Math.round((activeCfg != null ? activeCfg.bossBountyCoins : 25) * greedMult);
                runCoins += bossBounty;
                spawnText(en.x, en.y - 24, "BOSS DOWN! +" + bossBounty + " AGS", Color.rgb(250, 204, 21), true);
            }

            // Spawn Gem Drop
            Gem g = new Gem();
            g.x = en.x;
            g.y = en.y;
            g.xp = en.xpValue;
            // A boss always drops a coin. Other enemies drop one 9% of the time.
            g.coinValue = (en.type == 3 || rng.nextFloat() < 0.09f) ? 1 : 0;
            gems.add(g);

            int partColor = en.type == 3 ? Color.rgb(250, 204, 21) : Color.rgb(244, 63, 94);
            // 14 burst particles for a boss and 4 otherwise, all subject to the particle cap.
            for (int p = 0; p < (en.type == 3 ? 14 : 4); p++) {
                double angle = rng.nextDouble() * Math.PI * 2;
                float speed = (80f + rng.nextFloat() * 180f);
                spawnParticle(en.x, en.y, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed, 5f, partColor, 0.35f);
            }

            if (events != null) {
                events.onQuestKillsIncrement(1);
                if (en.type == 3) events.onExplosion();
            }
        }
    }

    /**
     * Handles gem magnetism and pickup, then crate pickup. At most one level-up is processed per
     * frame.
     */
    private void updateGemsAndCrates(float dt) {
        float magSq = magnetRadius * magnetRadius;
        
        // Collect Gems (XP & coins)
        for (int gi = gems.size() - 1; gi >= 0; gi--) {
            Gem g = gems.get(gi);
            float dx = px - g.x;
            float dy = py - g.y;
            float dSq = dx * dx + dy * dy;
            
            // Gems inside the magnet radius latch for good.
            if (dSq < magSq) {
                g.magnetPulled = true;
            }

            if (g.magnetPulled) {
                float dist = Math.max(1f, (float) Math.sqrt(dSq));
                float pull = 560f; // speed of gems flying
                // Latched gems fly toward the hero at 560 px per second.
                g.x += (dx / dist) * pull * dt;
                g.y += (dy / dist) * pull * dt;
            }

            // Touch pocket
            if (dSq < 24f * 24f) {
                gems.remove(gi);
                xp += g.xp;
                
                if (g.coinValue > 0) {
                    // One coin becomes round(greedMult) coins. A greedMult of 1.6 gives 2, while
                    // 1.16 gives 1.
                    int multipliedCoin = Math.round(g.coinValue * greedMult);
                    // Ensure at least 1 coin
                    multipliedCoin = Math.max(1, multipliedCoin);
                    runCoins += multipliedCoin;
                }

                // Combo chain logic
                gemCombo = Math.min(12, gemCombo + 1);
                gemComboReset = 1.2f;
                if (events != null) events.onGemCollected(gemCombo);

                // The surplus carries over. With xpNext 24, collecting up to 30 xp leaves 6 toward
                // the next threshold of 43.
                if (xp >= xpNext) {
                    xp -= xpNext;
                    level++;
                    xpNext = Math.round(xpNext * 1.28f + 12f);
                    
                    // Trigger Draft Choice stop
                    if (events != null) events.onLevelUpReady();
                    // Stopping here leaves the remaining gems for later frames, which gives the
                    // caller one level-up to resolve at a time.
                    break;
                }
            }
        }

        // Collect Crates
        for (int ci = crates.size() - 1; ci >= 0; ci--) {
            Crate c = crates.get(ci);
            c.pulse += dt * 4.0f;
            float dx = px - c.x;
            float dy = py - c.y;
            
            // Crates are collected within 32 px, a larger reach than the 24 px used for gems.
            if (dx * dx + dy * dy < 32f * 32f) {
                crates.remove(ci);
                if (c.kind == 0) {
                    // Medkit heal 38%
                    hp = Math.min(maxHp, hp + maxHp * 0.38f);
                    spawnText(px, py - 40, "MEDKIT +38% HP", Color.rgb(16, 185, 129), true);
                } else if (c.kind == 1) {
                    // Scan/Pull everything
                    for (Gem gm : gems) gm.magnetPulled = true;
                    spawnText(px, py - 40, "HYPER MAGNET SWEEP!", Color.rgb(56, 189, 248), true);
                } else if (c.kind == 2) {
                    // AGS Cargo
                    int cache = Math.round(5 * greedMult);
                    runCoins += cache;
                    spawnText(px, py - 40, "+" + cache + " AGS CACHE!", Color.rgb(250, 204, 21), true);
                } else {
                    // Shockwave Nuke
                    triggerShockwaveNuke();
                    spawnText(px, py - 40, "PLASMA NUKE!", Color.rgb(244, 63, 94), true);
                }
            }
        }
    }

    /**
     * Counts down every bolt, beam, particle and text, and removes each one once its life is used
     * up. It runs even on the frame the hero dies.
     */
    private void updateVisualEffects(float dt) {
        // Lightning Bolts
        for (int i = bolts.size() - 1; i >= 0; i--) {
            bolts.get(i).life -= dt;
            if (bolts.get(i).life <= 0) bolts.remove(i);
        }
        // Rail Beams
        for (int i = beams.size() - 1; i >= 0; i--) {
            beams.get(i).life -= dt;
            if (beams.get(i).life <= 0) beams.remove(i);
        }
        // Particles
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life -= dt;
            if (p.life <= 0) {
                particles.remove(i);
            } else {
                p.x += p.vx * dt;
                p.y += p.vy * dt;
            }
        }
        // Texts
        for (int i = texts.size() - 1; i >= 0; i--) {
            FloatingText t = texts.get(i);
            t.life -= dt;
            if (t.life <= 0) {
                texts.remove(i);
            } else {
                // Texts drift by vy, which spawnText sets to -55, so y decreases 55 px per second.
                t.y += t.vy * dt;
            }
        }
    }

    /**
     * Returns the enemy strictly within range that is nearest to the point, or null. On a tie the
     * earlier list entry wins.
     */
    private Enemy findNearestEnemy(float tx, float ty, float range) {
        float minD = range * range;
        Enemy closest = null;
        for (Enemy e : enemies) {
            float dx = e.x - tx;
            float dy = e.y - ty;
            float d2 = dx * dx + dy * dy;
            if (d2 < minD) {
                minD = d2;
                closest = e;
            }
        }
        return closest;
    }

    private void spawnParticle(float x, float y, float vx, float vy, float size, int color, float life) {
        // Requests are dropped once more than 140 particles exist, so the list peaks at 141.
        if (particles.size() > 140) return; // cap particle cost
        Particle p = new Particle();
        p.x = x; p.y = y; p.vx = vx; p.vy = vy; p.size = size; p.color = color; p.life = life; p.maxLife = life;
        particles.add(p);
    }

    private void spawnText(float x, float y, String msg, int color, boolean big) {
        // Texts are dropped once more than 24 exist. Big texts last 1.4 seconds and small ones
        // 0.85.
        if (texts.size() > 24) return;
        FloatingText t = new FloatingText();
        t.x = x; t.y = y; t.vy = -55f; t.life = big ? 1.4f : 0.85f; t.text = msg; t.color = color; t.big = big;
        texts.add(t);
    }

    // Distance of point from line segment squared
    private static float distToSegmentSq(float px, float py, float x1, float y1, float x2, float y2) {
        float segX = x2 - x1;
        float segY = y2 - y1;
        float relX = px - x1;
        float relY = py - y1;
        float dot = segX * relX + segY * relY;
        if (dot <= 0) return relX * relX + relY * relY;
        float l2 = segX * segX + segY * segY;
        float offX;
        float offY;
        if (l2 <= dot) {
            // Beyond the segment end
            offX = px - x2;
            offY = py - y2;
        } else {
            float t = dot / l2;
            offX = px - (x1 + segX * t);
            offY = py - (y1 + t * segY);
        }
        return offX * offX + offY * offY;
    }
}
