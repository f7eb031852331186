package ru.zentavex;

import android.content.Context;
import androidx.room.Room;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;
import javax.inject.Singleton;
import ru.zentavex.core.database.TravelDatabase;

/**
 * The app's one database; Room finds TravelDatabase_Impl by name.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class DatabaseModule {
  private DatabaseModule() {
  }

  @Provides
  @Singleton
  static TravelDatabase database(@ApplicationContext Context context) {
    return Room.databaseBuilder(context, TravelDatabase.class, "travel.db").build();
  }
}
