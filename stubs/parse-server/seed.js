// Seeds the stand-in Parse backend with what the app's jobs read and no user creates: the ExamMetadata row
// of the app id, a few tutors, and the question-of-the-day serials, read from the app's bundled question bank.
// Run by start.sh once the server answers; running it again changes nothing.
const Parse = require('parse/node');
const bank = require('../../src/main/res/raw/export.json');

const appId = process.env.CLEP_APP_ID || 'com.cyriro.clepbiology';
const examGuid = process.env.CLEP_EXAM_GUID || 'clep-biology';
const master = { useMasterKey: true };

const tutors = [
  { tutorId: 1001, name: 'Dana R.', title: 'Biology PhD, CLEP and AP Biology tutor', location: 'Austin, TX', hourlyRate: 55, rating: 5,
    subjects: [{ title: 'CLEP Biology', description: 'All three knowledge areas, with timed practice' }, { title: 'Genetics', description: 'Mendelian and population genetics' }] },
  { tutorId: 1002, name: 'Marcus L.', title: 'High school biology teacher', location: 'Columbus, OH', hourlyRate: 40, rating: 4.5,
    subjects: [{ title: 'Biology', description: 'Cells, energy and heredity' }] },
  { tutorId: 1003, name: 'Priya S.', title: 'Ecology graduate student', location: 'Denver, CO', hourlyRate: 35, rating: 4,
    subjects: [{ title: 'Ecology', description: 'Populations, communities and ecosystems' }, { title: 'Evolution', description: 'Natural selection and speciation' }] },
];

// Finds the row of `className` whose `key` fields match, or makes it, and sets `fields` on it.
async function upsert(className, key, fields) {
  const query = new Parse.Query(className);
  Object.entries(key).forEach(([name, value]) => query.equalTo(name, value));
  const row = (await query.first(master)) || new Parse.Object(className, key);
  return row.set(fields);
}

async function main() {
  Parse.initialize(process.env.PARSE_APP_ID || 'clepbiology-local', undefined, process.env.PARSE_MASTER_KEY || 'clepbiology-local-master');
  Parse.serverURL = process.env.PARSE_SERVER_URL || 'http://127.0.0.1:1337/parse';
  const rows = [await upsert('ExamMetadata', { appId }, { examGuid, nativeAppName: 'CLEP Biology', hideReferences: false })];
  for (const { tutorId, ...fields } of tutors) {
    const slug = fields.name.toLowerCase().replace(/[^a-z]+/g, '-');
    rows.push(await upsert('Tutor', { tutorId }, { ...fields, appId, imageUrl: '', website: `https://tutors.example/${slug}${tutorId}` }));
  }
  const active = bank.items.filter((item) => item.serial && item.status !== 1);
  for (const item of active) {
    rows.push(await upsert('QotdQuestion', { examGuid, serial: item.serial }, { contentVersion: bank.version, knowledgeArea: item.knowledgeArea }));
  }
  await Parse.Object.saveAll(rows, master);
  const serials = active.map((item) => item.serial);
  const stale = await new Parse.Query('QotdQuestion').equalTo('examGuid', examGuid).notContainedIn('serial', serials).limit(10000).find(master);
  await Parse.Object.destroyAll(stale, master);
  console.log(`seeded ExamMetadata ${appId} (${examGuid}), ${tutors.length} tutors, ${serials.length} QOTD serials`);
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
