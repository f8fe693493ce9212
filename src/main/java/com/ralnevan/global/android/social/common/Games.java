/*
 * Gives static, callback-based access to the catalogue of games: fetching a page of games or a
 * single game from the service through CommonGames, checking whether a game's package is on the
 * device, starting it, and opening its store page. Service lookups use the default connection, the
 * configured environment and the app key of the Ralnevan instance. Before a result reaches the
 * caller's callback, each game gets an installed flag taken from the PackageManager. On Samsung
 * devices the listing is narrowed to games distributed through Samsung Apps, and store links point
 * at Samsung Apps instead of the market scheme. The device-local check, launch and store methods
 * call their callback synchronously before returning.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.SamsungDistribution;

import java.util.ArrayList;
import java.util.List;

@PrivateAPI
public class Games
{
    @PrivateAPI
    public interface ILaunchGameCallback
    {
        void onComplete (SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IGetGamesCallback
    {
        void onComplete (SimpleAPIStatus status, Error error, List<Game> games, int pageSize, int start);
    }

    @PrivateAPI
    public interface IGetCurrentGameCallback
    {
        void onComplete (SimpleAPIStatus status, Error error, Game game);
    }

    @PrivateAPI
    public interface IIsGameInstalledCallback
    {
        void onComplete (SimpleAPIStatus status, Error error, boolean installed);
    }

    @PrivateAPI
    public interface IOpenGameInMarketCallback
    {
        void onComplete (SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IGetGameCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Game game);
    }

    /**
     * Tag passed to Logger by launchGame and openGameInMarket.
     */
    final static String logTag = Games.class.getSimpleName();

    /**
     * Waits for SamsungDistribution to report ready before requesting the page, then filters and
     * flags the returned games. The callback receives the pageSize and start values handed back
     * with the service response, not the arguments of this method.
     */
    public static void getGames(final int pageSize, final int start, final IGetGamesCallback callback)
    {
        SamsungDistribution.createInstance(RalnevanImpl.RalnevanState.getContext(),  new SamsungDistribution.DistributionCallback()
        {
            @Override
            public void onReady(final SamsungDistribution distribution)
            {
                CommonGames.getGamesJson(pageSize, start, RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getEnvironment(),
                        Ralnevan.getInstance().getAppKey(), new CommonGames.IGetGamesJSONCallback()
                        {
                            @Override
                            public void onGamesJson(SimpleAPIStatus status, Error error, List<Game> games, int pageSize, int start)
                            {
                                // Holds every game that passes the Samsung filter, whether
                                // installed or not. It stays empty when the request fails, so a
                                // failed call still delivers an empty, non-null list together with
                                // the status and error.
                                final List<Game> installedGames = new ArrayList<Game>();
                                if (status == SimpleAPIStatus.success)
                                {
                                    // Example: on a Samsung device where three games are returned
                                    // and one is missing from Samsung Apps, two are added, and
                                    // each is marked installed only if its package resolves on the
                                    // device.
                                    for (final Game game : games)
                                    {
                                        // On Samsung devices only games distributed through Samsung Apps are listed
                                        if (SamsungDistribution.isSamsung(RalnevanImpl.RalnevanState.getContext()) &&
                                                !SamsungDistribution.isDistributedOnSamsungApps(RalnevanImpl.RalnevanState.getContext(), game.getSamsungAppsId()))
                                            continue;                            
                                        
                                        try
                                        {
                                            // getApplicationInfo throws NameNotFoundException for
                                            // a package that is not on the device, and that is how
                                            // the installed flag is decided; flag 0 asks for no
                                            // extra metadata.
                                            RalnevanImpl.RalnevanState.getContext().getPackageManager().getApplicationInfo(game.getPackageName(), 0);
                                            game.setInstalled(true);
                                        }
                                        catch (PackageManager.NameNotFoundException exception)
                                        {
                                            game.setInstalled(false);
                                        }
                                        installedGames.add(game);
                                    }
                                }
                                callback.onComplete(status, error, installedGames, pageSize, start);
                            }
                        });
            }
        });
    }

    /**
     * Fetches one game by app id and, on success, sets its installed flag through isGameInstalled
     * before reporting. A failure from the service is passed on with error status, together with
     * whatever game object came back.
     */
    public static void getGame(String appId, final IGetGameCallback callback)
    {
        CommonGames.getGame(appId, RalnevanImpl.RalnevanState.createDefaultConnection(),
                RalnevanImpl.RalnevanState.getConfig().getEnvironment(),
                Ralnevan.getInstance().getAppKey(), new CommonGames.IGetGameCallback()
        {
            @Override
            public void onGame(SimpleAPIStatus status, Error error, final Game game)
            {
                if (status == SimpleAPIStatus.success)
                {
                    isGameInstalled(RalnevanImpl.RalnevanState.getContext(), game, new IIsGameInstalledCallback()
                    {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error error, boolean installed)
                        {
                            // A failed installation check counts as not installed, and the overall
                            // result is still success because the game itself was fetched.
                            game.setInstalled(error == null ? installed : false);
                            callback.onComplete(SimpleAPIStatus.success, null, game);
                        }
                    });
                }
                else
                {
                    callback.onComplete(SimpleAPIStatus.error, error, game);
                }
            }
        });
    }

    /**
     * Looks up the game for this app by passing the app key as the app id to getGame; status,
     * error and game are relayed unchanged.
     */
    public static void getCurrentGame(final IGetCurrentGameCallback callback)
    {
        getGame(Ralnevan.getInstance().getAppKey(), new IGetGameCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Game game) {
                callback.onComplete(status, error, game);
            }
        });
    }

    /**
     * Reports success for both outcomes of the lookup: true when the package exists, false on
     * NameNotFoundException. Any other exception, such as one raised by a null game or context, is
     * reported as an invalid argument with installed set to false.
     */
    public static void isGameInstalled(Context context, Game game, IIsGameInstalledCallback callback)
    {
        try
        {
            context.getPackageManager().getApplicationInfo(game.getPackageName(), 0);
            callback.onComplete(SimpleAPIStatus.success, null, true);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            callback.onComplete(SimpleAPIStatus.success, null, false);
        }
        catch (Exception exception)
        {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, exception), false);
        }
    }

    /**
     * Starts the game's launcher activity in a new task. A package with no launch activity makes
     * getLaunchIntentForPackage return null, and the exception that follows is logged and reported
     * as an invalid argument.
     */
    public static void launchGame(Activity baseActivity, Game game, ILaunchGameCallback callback)
    {
        try
        {
            Intent intent = baseActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(game.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Clears the package restriction, while the component set by getLaunchIntentForPackage
            // still selects the game's activity.
            intent.setPackage(null);
            baseActivity.startActivity(intent);
            callback.onComplete(SimpleAPIStatus.success, null);
        }
        catch (Exception exception)
        {
            Logger.error(logTag, "Couldn't launch game: ", exception);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, exception));
        }
    }

    /**
     * Opens the game's store page, using a market URI by default and the Samsung Apps URL on
     * Samsung devices.
     */
    public static void openGameInMarket(Context context, Game game, IOpenGameInMarketCallback callback)
    {
        try
        {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);

            Uri openUri =
                new Uri.Builder()
                    .scheme("market")
                    .authority("details")
                    .appendQueryParameter("id", game.getPackageName())
                    .build();

            if (SamsungDistribution.isSamsung(context))
                openUri = SamsungDistribution.getSamsungAppsUrl(context, game.getPackageName());
            
            Logger.debug(logTag, "Open game in market:" + openUri.toString());
            goToMarket.setData(openUri);
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(goToMarket);
            callback.onComplete(SimpleAPIStatus.success, null);
        }
        catch (ActivityNotFoundException exception)
        {
            // No installed activity handles the store URI, which is reported as
            // GAME_NOT_OPENED_IN_MARKET. This handler has to come before the general Exception
            // handler, which maps every other failure to an invalid argument.
            Logger.error(logTag, "Couldn't open game in market:", exception);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.GAME_NOT_OPENED_IN_MARKET, exception));
        }
        catch (Exception exception)
        {
            Logger.error(logTag, "Couldn't open game in market:", exception);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, exception));
        }
    }
}
