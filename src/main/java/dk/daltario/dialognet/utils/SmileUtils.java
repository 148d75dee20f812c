/*
 * Converts between the two smile enums, SmileId and SmileName, by pairing constants of the same
 * name in both directions. Each switch lists its cases explicitly, so a constant added to one enum
 * needs a case in both methods, or it falls back to NO_SMILE.
 */
package dk.daltario.dialognet.utils;

import dk.daltario.dialognet.data.entity.extension.SmileId;
import dk.daltario.dialognet.data.entity.extension.SmileName;

public final class SmileUtils
{
   /**
    * Returns the SmileName whose constant has the same name as smileId; a SmileId with no case
    * here maps to NO_SMILE, and a null argument makes the switch throw NullPointerException.
    */
   public static SmileName getSmileNameBySmileId(SmileId smileId)
   {
      SmileName resultSmileName;
      switch(smileId)
      {
         // The cases appear in the same order as in getSmileIdBySmileName, so the two mappings can
         // be checked against each other line by line.
         case FLAG:
            resultSmileName = SmileName.FLAG;
            break;
         case HAPPY:
            resultSmileName = SmileName.HAPPY;
            break;
         case LAUGH:
            resultSmileName = SmileName.LAUGH;
            break;
         case SAD:
            resultSmileName = SmileName.SAD;
            break;
         case MEETING:
            resultSmileName = SmileName.MEETING;
            break;
         case STUDY:
            resultSmileName = SmileName.STUDY;
            break;
         case BOOKS:
            resultSmileName = SmileName.BOOKS;
            break;
         case CALENDAR:
            resultSmileName = SmileName.CALENDAR;
            break;
         case MAP:
            resultSmileName = SmileName.MAP;
            break;
         case CHURCH:
            resultSmileName = SmileName.CHURCH;
            break;
         case TREE:
            resultSmileName = SmileName.TREE;
            break;
         case EASTER:
            resultSmileName = SmileName.EASTER;
            break;
         case CAKE:
            resultSmileName = SmileName.CAKE;
            break;
         case MUSIC:
            resultSmileName = SmileName.MUSIC;
            break;
         case ALERT:
            resultSmileName = SmileName.ALERT;
            break;
         case BUS:
            resultSmileName = SmileName.BUS;
            break;
         case CAR:
            resultSmileName = SmileName.CAR;
            break;
         // NO_SMILE maps to itself explicitly, the same value the default gives.
         case NO_SMILE:
            resultSmileName = SmileName.NO_SMILE;
            break;
         case CARDS:
            resultSmileName = SmileName.CARDS;
            break;
         case COFFEE:
            resultSmileName = SmileName.COFFEE;
            break;
         case DANCE:
            resultSmileName = SmileName.DANCE;
            break;
         case GUITAR:
            resultSmileName = SmileName.GUITAR;
            break;
         case GYMNASTIC:
            resultSmileName = SmileName.GYMNASTIC;
            break;
         case HEART:
            resultSmileName = SmileName.HEART;
            break;
         case MOON:
            resultSmileName = SmileName.MOON;
            break;
         case MUSIC_LIBRARY:
            resultSmileName = SmileName.MUSIC_LIBRARY;
            break;
         case PARTY:
            resultSmileName = SmileName.PARTY;
            break;
         case PRESENT:
            resultSmileName = SmileName.PRESENT;
            break;
         case SPEECH:
            resultSmileName = SmileName.SPEECH;
            break;
         case SUN:
            resultSmileName = SmileName.SUN;
            break;
         case TRUMPET:
            resultSmileName = SmileName.TRUMPET;
            break;
         case VIOLIN:
            resultSmileName = SmileName.VIOLIN;
            break;
         // Reached only by a SmileId constant not listed above; such a value becomes NO_SMILE
         // rather than an error.
         default:
            resultSmileName = SmileName.NO_SMILE;
      }
      return resultSmileName;
   }

   /**
    * Inverse of getSmileNameBySmileId: a round trip through both methods returns the starting
    * constant for every case listed in both switches, and unlisted constants end as NO_SMILE.
    */
   public static SmileId getSmileIdBySmileName(SmileName smileName)
   {
      SmileId resultSmileId;
      // Switching on a null smileName throws NullPointerException.
      switch(smileName)
      {
         case FLAG:
            resultSmileId = SmileId.FLAG;
            break;
         case HAPPY:
            resultSmileId = SmileId.HAPPY;
            break;
         case LAUGH:
            resultSmileId = SmileId.LAUGH;
            break;
         case SAD:
            resultSmileId = SmileId.SAD;
            break;
         case MEETING:
            resultSmileId = SmileId.MEETING;
            break;
         case STUDY:
            resultSmileId = SmileId.STUDY;
            break;
         case BOOKS:
            resultSmileId = SmileId.BOOKS;
            break;
         case CALENDAR:
            resultSmileId = SmileId.CALENDAR;
            break;
         case MAP:
            resultSmileId = SmileId.MAP;
            break;
         case CHURCH:
            resultSmileId = SmileId.CHURCH;
            break;
         case TREE:
            resultSmileId = SmileId.TREE;
            break;
         case EASTER:
            resultSmileId = SmileId.EASTER;
            break;
         case CAKE:
            resultSmileId = SmileId.CAKE;
            break;
         case MUSIC:
            resultSmileId = SmileId.MUSIC;
            break;
         case ALERT:
            resultSmileId = SmileId.ALERT;
            break;
         case BUS:
            resultSmileId = SmileId.BUS;
            break;
         case CAR:
            resultSmileId = SmileId.CAR;
            break;
         case NO_SMILE:
            resultSmileId = SmileId.NO_SMILE;
            break;
         case CARDS:
            resultSmileId = SmileId.CARDS;
            break;
         case COFFEE:
            resultSmileId = SmileId.COFFEE;
            break;
         case DANCE:
            resultSmileId = SmileId.DANCE;
            break;
         case GUITAR:
            resultSmileId = SmileId.GUITAR;
            break;
         case GYMNASTIC:
            resultSmileId = SmileId.GYMNASTIC;
            break;
         case HEART:
            resultSmileId = SmileId.HEART;
            break;
         case MOON:
            resultSmileId = SmileId.MOON;
            break;
         case MUSIC_LIBRARY:
            resultSmileId = SmileId.MUSIC_LIBRARY;
            break;
         case PARTY:
            resultSmileId = SmileId.PARTY;
            break;
         case PRESENT:
            resultSmileId = SmileId.PRESENT;
            break;
         case SPEECH:
            resultSmileId = SmileId.SPEECH;
            break;
         case SUN:
            resultSmileId = SmileId.SUN;
            break;
         case TRUMPET:
            resultSmileId = SmileId.TRUMPET;
            break;
         case VIOLIN:
            resultSmileId = SmileId.VIOLIN;
            break;
         // Any SmileName without a case lands here, so a new constant is silently reported as
         // NO_SMILE until a case is added.
         default:
            resultSmileId = SmileId.NO_SMILE;
      }
      return resultSmileId;
   }
}
